/*
 * A thread that keeps a list of registered threads and once a minute drops those no longer alive.
 * waitThreads lets another thread block until none of them is alive or a timeout passes. The list
 * methods are synchronized on the controller, so registration, pruning and liveness checks don't
 * overlap.
 */
package tonga.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import tonga.util.logger.Logger;

public abstract  class ThreadController extends Thread{

    public static final int cleanUpPeriod = 60 * 1000;

    private List<? extends Thread> threadList = new ArrayList<Thread>();

    public ThreadController(String name){
        super(name);
    }

    @Override
    public void run(){
        // The loop never ends: an interrupt is logged and cleanup continues.
        while(true){
            try{
                removeDeadThreads();
                TimeUnit.MILLISECONDS.sleep(cleanUpPeriod);
            }catch(InterruptedException e){
                Logger.reportException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized void registerThread(Thread t){
        ((List<Thread>) this.threadList).add(t);
    }

    protected synchronized boolean isAnyThreadAlive(){
        for(Thread t : threadList){
            if(t.isAlive()){
                return true;
            }
        }
        return false;
    }

    private synchronized void removeDeadThreads(){
        // i-- rechecks the same index after a removal, since later elements shift down by one.
        for(int i = 0; i < threadList.size(); i++){
            if(!threadList.get(i).isAlive()){
                threadList.remove(i);
                i--;
            }
        }
    }
    public void waitThreads(long timeout) throws InterruptedException, TimeoutException{
        long base = System.currentTimeMillis();
        while(isAnyThreadAlive()){
            // Polls once a second, so the timeout can be exceeded by up to about a second. A
            // timeout of 0 still waits one poll before throwing.
            Thread.sleep(1000);
            if(System.currentTimeMillis() - base >= timeout){
                throw new TimeoutException(
                        "Timeout was reached during waiting for all stream connection threads are finished");
            }
        }
    }


    /**
     * Replaces the list; registerThread later adds to the new list through an unchecked cast.
     */
    protected synchronized void setThreadList(List<? extends Thread> threadList){
        this.threadList = threadList;
    }
}
