package tonga.ctl.srv;

/**
 * Work mode of this process: 1 server running tests, 2 client connected, 3 client during init,
 * 4 server during init (listening).
 */
class ServiceSideControl {

	private static int sideMode = 0;

	public static void setSideMode(int _mode){
		sideMode = _mode;
	}

	public static int getSideMode(){
		return sideMode;
	}
}
