/*
 * Crash-report sender that builds a text crash log in a temp file, posts it to the server and
 * records the returned crash id. The file gets a device header, one line per report field and then
 * the contents of the shared debug log, which is closed, copied and deleted. The exception class
 * name is cut from the stack trace and sent alongside the file.
 */
package com.fenvebex.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class AcraSender implements ReportSender {

	@Override
	public void send(CrashReportData report) throws ReportSenderException {
		try {

			// Any failure from here on is caught at the bottom of send and only written to the
			// debug log.
			File crashlog = CommonBase.GetTempFile();
			String exception = "";

			FileWriter fw = new FileWriter(crashlog);
			fw.append("CREATED " + (new Date().toLocaleString()) + "\n");
			fw.append("Device-Model: " + android.os.Build.MODEL + "\n");
			fw.append("Device-OS: " + android.os.Build.VERSION.RELEASE + "\n");
			fw.append("Device-Display: " + String.valueOf(CommonBase.DevicePixelWidth) + "x" + String.valueOf(CommonBase.DevicePixelHeight) + "@" + String.valueOf(CommonBase.DevicePixelDensity) + "\n");
			fw.append("Device-Locale: " + CommonBase.DeviceLocale + "\n");
			fw.append("Device-UDID: " + CommonBase.TelefonManager.getDeviceId() + "\n");
			fw.append("App-Guid: " + CommonBase.AppSettings.getString("nearoxGuid", "") + "\n");

			for (ReportField key : report.keySet()) {
				// A field that fails is skipped, so the rest of the report is
				// still written.
				try {
					fw.append(key + ":" + report.get(key) + "\n");

					// Text before the first colon names the exception, e.g.
					// "java.lang.IllegalStateException: bad state" gives
					// "java.lang.IllegalStateException"; without a colon, text before " at " is
					// used, and with neither the name stays empty.
					if (key.toString().trim().equals("STACK_TRACE")) {
						String keyValue = report.get(key);
						if (keyValue.contains(":"))
							exception = keyValue.substring(0, keyValue.indexOf(":"));
						else if (keyValue.contains(" at ")) {
							exception = keyValue.substring(0, keyValue.indexOf(" at "));
						}
					}
				} catch (Exception e) {
				}
			}

			fw.append("\n\n");
			fw.flush();

			try {
				if (CommonBase.DebugLogFile != null && CommonBase.DebugLogFile.exists()) {

					// The debug log writer is flushed and closed first so its buffered lines are
					// on disk before the file is read, and it is set to null because the file is
					// deleted afterwards.
					if (CommonBase.DebugLogFileWriter != null) {
						CommonBase.DebugLogFileWriter.flush();
						CommonBase.DebugLogFileWriter.close();
						CommonBase.DebugLogFileWriter = null;
					}

					fw.append("\n####### DEBUGLOGFILE #######\n\n");

					FileReader fr = new FileReader(CommonBase.DebugLogFile);
					BufferedReader br = new BufferedReader(fr);

					while (true) {
						String thisLine = br.readLine();
						if (thisLine == null)
							break;
						fw.append(thisLine + "\n");
					}

					br.close();

					CommonBase.DebugLogFile.delete();
				}
			} catch (Exception e) {
			}

			fw.flush();
			fw.close();

			String appVersion = CommonBase.AppVersionName;
			// The crash id returned by this post is what the crash trace below records.
			int crashId = NearoxApi.PostCrashlog(appVersion, exception, crashlog);

			CommonBase.TraceOverService(NearoxTrace.TraceType.CRASH, "", String.valueOf(crashId), true);

			crashlog.delete();
		} catch (Exception e) {
			CommonBase.DebugLog("AcraSender", e);
		}
	}
}
