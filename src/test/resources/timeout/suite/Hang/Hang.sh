# hangs with a child; the pids let the test check that the whole tree is gone
sleep 300 &
echo $$ $! > pids
wait
