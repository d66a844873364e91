package common.log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The ERP's log: one line a call on standard error.
 */
public class Logger {

	public void writeLog(String level, String user, String ip, String className, String methodName,
			String message) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		System.err.println(time + " " + level + " [" + user + "@" + ip + "] " + className + "."
				+ methodName + ": " + message);
	}
}
