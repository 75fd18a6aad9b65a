/*
 * Checks for a newer app build, asks the user, downloads the APK and opens the installer.
 * checkUpdata fetches a JSON version file on a worker thread and posts it to handler as CHECK.
 * check compares the file's "version" with the installed version name and posts UPDATE, which
 * shows the confirm dialog. Accepting starts DownloadTask, which writes istory.apk into the istory
 * folder on external storage while showing progress. update then checks that the file's signatures
 * match the installed app before it launches the installer. Fields filled in by check feed the
 * dialog and the download.
 */
package com.obdelin.istory.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashSet;

public class UpdataApp {
	String newVerName = "";
	String note = "";

	/**
	 * -1 until check reads the server's "version".
	 */
	Double newVerCode = -1D;
	String downAddr = "";
	ProgressDialog pd = null;

	public static final int UPDATE = 1;
	public static final int CHECK = 2;

	/**
	 * Bound to the Looper of the thread that builds this object, so construct it on the main
	 * thread; the dialogs it opens need that thread.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE:
				doNewVersionUpdate();
				break;
			case CHECK:
				check((Data) msg.obj);
				break;
			default:
				break;
			}
		};
	};
	private Context context;

	public UpdataApp(Context context) {
		this.context = context;
	}

	public int getVerCode(Context context) {
		int verCode = -1;
		try {
			verCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("版本号获取异常", e.getMessage());
		}
		return verCode;
	}

	public String getVerName(Context context) {
		String verName = "";
		try {
			verName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("版本名称获取异常", e.getMessage());
		}
		return verName;
	}

	/**
	 * The dialog body is note and the download source is downAddr, both set by check.
	 */
	public void doNewVersionUpdate() {
		StringBuffer sb = new StringBuffer();
		sb.append(note);
		Dialog dialog = new AlertDialog.Builder(context)
				.setTitle("软件更新").setMessage(sb.toString())
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final DownloadTask downloadTask = new DownloadTask();
						pd = new ProgressDialog(context);
						pd.setTitle("正在下载");
						pd.setMessage("请稍后。。。");
						pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						// Cancelling the progress dialog cancels the task, which stops at its next
						// read and then skips onPostExecute, so no install starts.
						pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								downloadTask.cancel(true);
								dialog.dismiss();
							}
						});
						pd.show();
						downloadTask.execute(downAddr);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();// 创建
		// 显示对话框
		dialog.show();
	}

	/**
	 * Picks the largest unit below the value, with two decimals: 1536 gives "1.50K", 5242880 gives
	 * "5.00M", and 500 gives "500.00B".
	 */
	private String getFileSize(long fileS) {
		String fileSizeString = "";
		try {
			DecimalFormat df = new DecimalFormat("#.00");
			if (fileS < 1024) {
				fileSizeString = df.format((double) fileS) + "B";
			} else if (fileS < 1048576) {
				fileSizeString = df.format((double) fileS / 1024) + "K";
			} else if (fileS < 1073741824) {
				fileSizeString = df.format((double) fileS / 1048576) + "M";
			} else {
				fileSizeString = df.format((double) fileS / 1073741824) + "G";
			}
		} catch (Exception e) {

		}
		return fileSizeString;
	}


	public void check(Data d){
		if(d.isSuccess()){
			newVerCode = d.valueOf("version", Double.class);
			note = d.get("note", String.class);//获取更新描述
			downAddr = d.get("url", String.class);
			// The installed version name is parsed as a number, so a name of "1.2" compares as 1.2
			// against the server's version; a non-numeric name throws NumberFormatException.
			Double verCode = Double.parseDouble(getVerName(context));
			// An update is offered only when the server's version is strictly higher and a
			// download address is present.
			if (newVerCode > verCode && !StringUtil.isEmpty(downAddr)) {
				handler.sendEmptyMessage(UpdataApp.UPDATE);//开始更新提示
			}
		}
	}

	/**
	 * ctx is not used; the folder is "istory" at the root of external storage, created on first
	 * use.
	 */
	public static final File getSysDir(Context ctx){
		File dir = new File(Environment.getExternalStorageDirectory() + "/istory");
		if(!dir.exists()){
			dir.mkdirs();
		}
		return dir;
	}

	public void update(){
		File apk = new File(getSysDir(context), "istory.apk");
		// The APK is opened only when it declares this app's package and its set of signatures
		// equals the installed one.
		if (!isSignedLikeInstalled(apk)) {
			Log.e("安装包校验失败", apk.getPath());
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	private boolean isSignedLikeInstalled(File apk) {
		PackageManager pm = context.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !context.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			// Comparing sets makes order irrelevant, and both sides must hold the same signatures
			// with none extra.
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}


	/**
	 * 检测软件更新
	 */
	public void checkUpdata() {
		Data p = new Data().append("url", "http://www.appserver.example/apk/istory.json").append("method", "get");
		new Thread(HttpUtil.json(p, handler, CHECK)).start();
	}

	
	private class DownloadTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... sUrl) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(sUrl[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();
				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return "Server returned HTTP " + connection.getResponseCode() + " "
							+ connection.getResponseMessage();
				}
				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int fileLength = connection.getContentLength();
				// download the file
				input = connection.getInputStream();
				output = new FileOutputStream(new File(getSysDir(context), "istory.apk"));
				byte data[] = new byte[4096];
				int total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// allow canceling with back button
					if (isCancelled()) {
						input.close();
						return null;
					}
					// Progress is sent as percent, total length and bytes so far; the percent uses
					// total * 100L so that, for example, 30,000,000 bytes times 100 does not
					// overflow int.
					total += count;
					// publishing the progress....
					if (fileLength > 0) // only if total length is known
						publishProgress((int) (total * 100L / fileLength), fileLength, total);
					output.write(data, 0, count);
				}
			} catch (Exception e) {
				// Any failure returns its text, which onPostExecute shows in a toast instead of
				// installing.
				return e.toString();
			} finally {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ignored) {
				}

				if (connection != null)
					connection.disconnect();
			}
			// null means the file is complete, so onPostExecute then calls update.
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			pd.setProgress(values[0]);
			// values[2] is bytes so far and values[1] the total length, giving "2.50M/5.00M"
			// halfway through a 5 MB file.
			pd.setMessage("下载中...大小:"+getFileSize(values[2]) + "/" + getFileSize(values[1]));
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			pd.dismiss();
			if (s == null) {
				//安装软件
				update();
			} else {
				Toast.makeText(context, "下载失败：" + s, Toast.LENGTH_LONG).show();
			}
		}
	}
}
