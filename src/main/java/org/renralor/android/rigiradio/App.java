/*
 * Keeps process-wide state for the app: the logo and background bitmaps with their loaded flags,
 * the color list, one shared AsyncTaskQueue for logo loading, a lazily built RemoteServices and a
 * per-run temp directory on external storage. onCreate raises the main thread's priority, starts
 * the queue and then calls initStorage, which must run before getTempFile because it sets tempDir.
 * Exiting goes through wantToExit: a confirm dialog whose positive button broadcasts an EXIT
 * intent and ends the process two seconds later.
 */
package org.renralor.android.rigiradio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.renralor.android.rigiradio.entities.AppColors;
import org.renralor.android.rigiradio.tools.AsyncTaskQueue;
import org.renralor.android.rigiradio.tools.FileTools;

public class App extends Application {
	private boolean tasksDoneAfterOpen = false;
	
    private AsyncTaskQueue logoLoaderQueue = null;    

    public File externalStorageDir = null;
	private File tempDir = null;
    private Random random = new Random();

    private Bitmap radiologo = null, background = null;

    private RemoteServices remoteServices = null;

    public boolean logoLoaded = false;
    public boolean bgLoaded = false;
    public List<AppColors> appcolors = null;

    public Bitmap getLogo(){
        return radiologo;
    }
    public Bitmap getBackground(){
        return background;
    }
    public void setLogo(Bitmap logo){
        radiologo = logo;
    }
    public void setBackground(Bitmap bg){
        background = bg;
    }

    public boolean getTasksDoneAfterOpen() {
    	return tasksDoneAfterOpen;
    }

    public void setTasksDoneAfterOpen(boolean pTasksDoneAfterOpen) {
    	tasksDoneAfterOpen = pTasksDoneAfterOpen;
    }

    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
        // Applied to the thread running onCreate, which is the main thread.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        
        // The first argument grows with the CPU count, e.g. 4 cores give 5; the queue is started
        // once here and shared through getLogoLoaderQueue.
        logoLoaderQueue = new AsyncTaskQueue(Runtime.getRuntime().availableProcessors() + 1, 5);
        logoLoaderQueue.start();

        initStorage();
    }

    public void initStorage() {
		externalStorageDir = new File( Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getPackageName() + "/");
		// The base directory is created only when missing; ImageManager builds its cache folders
		// under it.
		if (!externalStorageDir.exists()) externalStorageDir.mkdirs();
		//	temp directory
		tempDir = new File(externalStorageDir.getAbsolutePath() + "/.temp");
		// The temp folder is wiped and recreated on every call, so temp files from an earlier run
		// never survive; the private "temp" directory from getDir is wiped too.
		FileTools.deleteDirectory(tempDir);
		tempDir.mkdirs();
		FileTools.deleteDirectory(getDir("temp", MODE_PRIVATE));
    }
    
    public RemoteServices getRemoteServices() {
    	if (remoteServices == null)
    		remoteServices = new RemoteServices(this);
    	return remoteServices;
    }
    
    public AsyncTaskQueue getLogoLoaderQueue() {
    	return logoLoaderQueue;
    }
    
    public File getTempFile(String ext) {
    	String extension = (ext == null) ? "" : "." + ext;
    	// Uniqueness comes from the current millis plus a random int, so ext "png" gives
    	// temp_<millis>_<int>.png, and a null ext gives no suffix. The file itself is not created
    	// here.
    	return new File(tempDir.getAbsolutePath() + "/temp_" + System.currentTimeMillis() + "_" + random.nextInt() + extension);
    }

    
    /**
     * Holds the Application taken from the activity rather than the activity, and sends the
     * broadcast through it.
     */
    private static class ExitClickListener implements DialogInterface.OnClickListener {
    	private Application app;
    	
    	public ExitClickListener(Activity act) {
    		app = act.getApplication();
    	}
    	
		public void onClick(DialogInterface dialog, int which) {
            Intent broadcastIntent = new Intent("org.renralor.android.rigiradio.EXIT");
            app.sendBroadcast(broadcastIntent);
            
            // The two-second pause gives receivers of the EXIT broadcast time to react; finally
            // makes terminate run even if the sleep is interrupted.
            new Thread() {
				public void run() {
					try {
						Thread.sleep(2000);
					} catch (Exception e) { } finally {
		                App.terminate();
					}
				};
			}.start();
		}
    }

    public static void wantToExit(Activity act) {
   	 AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setMessage(act.getString(R.string.pop_msg_kilepes))
        	   .setPositiveButton(act.getString(R.string.pop_btn_igen), new ExitClickListener(act))
               .setNegativeButton(act.getString(R.string.pop_btn_nem), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
        AlertDialog alert = builder.create();
        alert.show();
   }

    public static void terminate() {
        System.exit(0);
    }

   public static String getLanguage() {
       String lang = Locale.getDefault().getLanguage();
       // Any default language other than Hungarian maps to "en", so only "hu" or "en" is returned.
       if (!lang.equals("hu")) lang = "en";
       return lang;
   }
   

}
