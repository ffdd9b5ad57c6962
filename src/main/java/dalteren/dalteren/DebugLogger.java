/*
 * startLog runs on its own thread and writes each filtered logcat line to log.txt with a
 * timestamp. getLog returns at most 131070 characters and saves how many it read in count.txt.
 * skip then uses that count to rewrite log.txt without those characters and resets the count to 0.
 * While isGetLog is set, the writer thread holds new lines in memory and writes them with the next
 * line after the flag clears.
 */
package dalteren.dalteren;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

/**
 * Mirrors logcat into DALTEREN.path + "log.txt" on a background thread and lets callers read and
 * trim that file. isGetLog pauses file writes while the file is read or rewritten.
 */
public class DebugLogger {
	private FileWriter logFw;
	/**
	 * volatile so that the logging thread sees changes made from the threads that read or trim the
	 * file without delay.
	 */
	public volatile boolean isGetLog = false;
	private long count = 0;
	private static final int LOG_BUFFER = 65535;
	public static final Object LOCK = new Object();
	/**
	 * The two trailing spaces separate the timestamp from the logcat text.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS  ", Locale.getDefault());

	/**
	 * 開始存LOG
	 */
	public void startLog() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// readLine returns null only when the logcat output ends; that ends the loop
					// and leads to the restart below.
					Process process = Runtime.getRuntime().exec("logcat");
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					File configFile = new File(DALTEREN.path + "log.txt");
					configFile.createNewFile();
					// log.txt is truncated every time logging starts or restarts. Writes then go to
					// its end, so skip and clear can shorten it meanwhile.
					new FileWriter(configFile).close();
					logFw = new FileWriter(configFile, true);
					try {
						Runtime.getRuntime().exec("chmod 777 " + configFile.getAbsolutePath());
						Runtime.getRuntime().exec("chown root:user " + configFile.getAbsolutePath());
					} catch (IOException e) {
						e.printStackTrace();
					}
					String line;
					String temp = "";
					while ((line = bufferedReader.readLine()) != null) {
						{
							// Once the file passes 3 MB it is emptied, this logcat reader and its
							// process stop, and a new startLog thread begins with a fresh logcat process.
							FileInputStream fis = new FileInputStream(configFile);
							int available = fis.available();
							fis.close();
							// 3 * 1024 * 1024 is 3145728 bytes; available() on a freshly opened
							// stream is used as the file size.
							if(available > 3 * 1024 * 1024) {
								clear();
								Log.e("startLog", "startLog 清除");
								break;
							}
						}

						// StrictMode and garbage-collection messages are dropped before they get a
						// timestamp.
						if(line.contains("StrictMode") ||
								line.contains("GC_FOR_ALLOC") ||
								line.contains("GC_CONCURRENT") ||
								line.contains("WAIT_FOR_CONCURRENT_GC")||
								line.contains("Grow heap")
								)
							continue;
						if (isGetLog) {
							// While a reader has the file, lines collect in temp, each with its
							// own timestamp, and are written out ahead of the first line that
							// arrives after the flag clears.
							temp += "\n" + format.format(new Date()) + line;
						} else {
							temp = replace(temp);
							line = replace(line);
							logFw.append(temp).append("\n").append(format.format(new Date())).append(line);
							logFw.flush();
							temp = "";
						}
					}
					logFw.close();
					bufferedReader.close();
					process.destroy();
					// After the size break or the end of logcat, a new thread calls startLog,
					// which truncates log.txt again.
					new Thread(new Runnable() {
						@Override
						public void run() {
							DebugLogger.this.startLog();
						}
					}).start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private String replace(String temp){
		// NUL characters become ● and then every ● is removed, so both NULs and any ● already in
		// the text disappear.
		temp = temp.replace((char)0, '●');
		temp = temp.replaceAll("●", "");
		return temp;
	}

	/**
	 * 取得log
	 *
	 * @return LOG String
	 * @throws Exception
	 */
	public String getLog() throws Exception {
		isGetLog = true;
		File file = new File(DALTEREN.path + "log.txt");
		String data = "";
		if (file.exists()) {
			BufferedReader br = new BufferedReader(new FileReader(file));
			char[] temp = new char[LOG_BUFFER];
			int size;
			count = 0;
			while (true) {
				if ((size = br.read(temp, 0, temp.length)) != -1) {
					count += size;
					data += new String(temp, 0, size);
					// length / 1024 > 100 means at least 103424 characters. With 65535-character
					// chunks the loop stops after the second chunk, so at most 131070 characters
					// are returned and counted.
					if (data.length() / 1024 > 100) {
						break;
					}
				} else {
					break;
				}
			}
			br.close();
			// count.txt stores the number of characters read, not bytes, for skip to use.
			FileWriter fw = new FileWriter(DALTEREN.path + "count.txt");
			fw.write(count + "");
			fw.close();
			try {
				Runtime.getRuntime().exec("chmod 777 " + DALTEREN.path + "count.txt");
				Runtime.getRuntime().exec("chown root:user " + DALTEREN.path + "count.txt");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		isGetLog = false;
		data = data.replace((char)0, '●');
		data = data.replaceAll("●", "");
		return data;
	}

	/**
	 * 跳過已經做過的LOG
	 */
	public void skip() throws Exception {
		isGetLog = true;
		File file = new File(DALTEREN.path + "log.txt");
		String data = "";
		if (file.exists()) {
			BufferedReader br = new BufferedReader(new FileReader(file));
			char[] temp = new char[LOG_BUFFER];
			File countFile = new File(DALTEREN.path + "count.txt");
			if(countFile.exists()){
				Scanner scanner = new Scanner(countFile);
				try{
					count = scanner.nextLong();
					// A stored count larger than the file length in bytes restarts from the
					// beginning of the file.
					if(count > file.length()) {
						count = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				scanner.close();
			}
			br.skip(count);
			int size;
			while ((size = br.read(temp, 0, temp.length)) != -1) {
				data += new String(temp, 0, size);
			}
			br.close();
			FileWriter fw = new FileWriter(DALTEREN.path + "count.txt");
			fw.write("0");
			fw.close();
			try {
				Runtime.getRuntime().exec("chmod 777 " + DALTEREN.path + "count.txt");
				Runtime.getRuntime().exec("chown root:user " + DALTEREN.path + "count.txt");
			} catch (IOException e) {
				e.printStackTrace();
			}
			data = data.replace((char)0, '●');
			data = data.replaceAll("●", "");
			// log.txt is overwritten with only the unread tail while isGetLog keeps the writer
			// thread holding lines.
			FileWriter fw1 = new FileWriter(DALTEREN.path + "log.txt");
			fw1.write(data);
			fw1.close();
		}
		isGetLog = false;
	}

	/**
	 * Clear LOG
	 */
	public void clear(){
		try {
			isGetLog = true;
			// Opening FileWriter without append empties log.txt. The logging thread also calls
			// this itself when the file passes 3 MB.
			FileWriter fw = new FileWriter(DALTEREN.path + "log.txt");
			fw.write("");
			fw.close();
		} catch (Exception e){
			e.printStackTrace();
		}
		isGetLog = false;
	}

}
