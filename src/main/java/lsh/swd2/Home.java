/*
 * Launcher screen that prepares game data and gates entry to the game on DianJinPlatform points.
 * The start button shows a progress dialog and runs copyFiles() on a new thread, which extracts
 * data13.zip from the assets into the external storage root. The thread reports success as 0 or
 * failure as 1 to the main-thread handler. The handler dismisses the dialog, then asks for the
 * points balance and, when the shared flag biao is set, consumes cost points and starts
 * MainActivity. init() does the same reporting through run() after copying two asset files into
 * path.
 */
package lsh.swd2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.nd.dianjin.DianJinPlatform;
import com.nd.dianjin.webservice.WebServiceListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.hystudio.android.dosbox.MainActivity;

public class Home extends Activity implements Runnable{

    /**
     * Target folder for init(): the kof98 zip and neogeo.zip are copied here, and filename is
     * built from it.
     */
    String path=Environment.getExternalStorageDirectory()
	.getAbsolutePath()+"/Android/data/lsh.heroes2/files";
    String storagePath=Environment.getExternalStorageDirectory()
	.getAbsolutePath();
     Button quitButton;
	 Button startButton;
	 Button offerWallButton;
	 Button about4;
	 public static final String MAGIC_FILE="dont-delete-00001.bin";
	 String file="kof98.zip";
	 String assetFile="kof98.mc";
	 String filename=path+"/"+file;
	 /**
	  * 0xc000 is 49152 bytes. It sizes both the zip read buffer and the output stream buffer in
	  * copyFiles().
	  */
	 public static final int BUFFER_SIZE=0xc000;
	 ProgressDialog progressDialog; //定义ProgressDialog对象
	 /**
	  * Set in onCreate from the stored counter and overwritten by each balance response. The
	  * handler reads it to decide whether to try consuming points.
	  */
	 boolean biao=false;
	 Integer total2=0;
	 /**
	  * Points charged by each consume call in the handler.
	  */
	 float cost=10;
	 float balance=0;
	 //解压完成后查询积分，积分足够则扣除并进入游戏
	 Handler handler=new Handler(){

		 @Override
		 public void handleMessage(Message msg) {
			 progressDialog.dismiss();
			 // Any non-zero message means extraction or copying failed, so no points are queried.
			 if(msg.what!=0){
				 openDialog("初始化失败，请检查存储空间后再试。");
				 return;
			 }

			 DianJinPlatform.getBalance(Home.this,
					 new WebServiceListener<Float>() {

						 @Override
						 public void onResponse(int responseCode, Float t) {
							 // Only code 0 carries a usable balance in t. The -1 branch and the
							 // default branch both reset balance and biao the same way.
							 switch (responseCode) {
								 case -1:
									 balance=0;
									 biao=false;
									 break;

								 case 0:
									 balance=t;
									 biao=true;
									 break;

								 default:
									 balance=0;
									 biao=false;
									 break;
							 }

						 }
					 });

			 if(biao==false){
				 openDialog("您的积分不足，至少需要10的积分，您当前的积分为"+balance+"\n请点击推荐列表获取积分。如果您确实有积分请再点击一下开始游戏。");
			 }
			 else {
				 final Intent intent=new Intent();
				 intent.setClass(Home.this, MainActivity.class);
				 // The intent is built before the call so the response can start the game. Only
				 // response code 0 launches MainActivity. Every other code shows the
				 // insufficient-points dialog.
				 DianJinPlatform.consume(Home.this, cost,
						 new WebServiceListener<Integer>() {

							 @Override
							 public void onResponse(int responseCode, Integer t) {
								 switch (responseCode) {
									 case 0:
										 startActivity(intent);
										 break;

									 default:
										 openDialog("您的积分不足，至少需要10的积分，您当前的积分为"+balance+"\n请点击推荐列表获取积分。如果您确实有积分请再点击一下开始游戏。");
										 break;
								 }

							 }
						 });

			 }
		 }
	 };


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);

    	setContentView(R.layout.main2);

		 progressDialog = new ProgressDialog(this);
		 progressDialog.setMessage("第一次运行初始化，请稍后...");
		 // 点金平台的应用ID和密钥
		 DianJinPlatform.initialize(this, 0, "YOUR_APP_KEY");
    
		 quitButton=findViewById(R.id.about);
		 quitButton.setOnClickListener(new View.OnClickListener() {
		
			 @Override
			public void onClick(View v) {
				 // Ends the whole process, not only this activity.
				 System.exit(0);
			}
		});

		 startButton=findViewById(R.id.about2);
		 startButton.setOnClickListener(new View.OnClickListener(){

			 @Override
			 public void onClick(View v){
				 // Shown before the worker starts so it covers the extraction, and dismissed first
				 // thing in the handler.
				 progressDialog.show();
				 new Thread(){

					 @Override
					 public void run() {
						 handler.sendEmptyMessage(copyFiles()?0:1);  //解压data13.zip，再调用主线程中handler中的方法

					 }
				 }.start();
			 }
		 }
		 );

		 offerWallButton=findViewById(R.id.about3);
		 offerWallButton.setOnClickListener(new View.OnClickListener(){

			 @Override
			 public void onClick(View v){
				 DianJinPlatform.showOfferWall(Home.this, DianJinPlatform.Oriention.SENSOR, DianJinPlatform.TitleStyle.GREEN);
			 }
		 }
		 );

		 // The counter defaults to 2 and is decremented on each launch. For example: launch one
		 // reads 2 and stores 1, launch two reads 1 and stores 0, and launch three reads 0, so
		 // biao is no longer forced true here.
		 SharedPreferences ss = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		 int i = ss.getInt("biao", 2);
		 Log.i("biao","init biao:"+i);
		 if (i>0){
			 biao=true;
			 Log.i("biao","init biao222:"+i);

		 }
		 final SharedPreferences.Editor editor1 = ss.edit();
		 i--;
		 editor1.putInt("biao", i);
		 editor1.commit();

	}

    /**
     * One preferences file holds both the "biao" counter and the "copyfile" done flag.
     */
    final String PREFS_NAME = "lsh.san5";

    private void openDialog(String tipText){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("显示");
		builder.setMessage(tipText+"\n");
		builder.setNegativeButton("确定",null);
		builder.show();
	}

	private boolean init(){


    	File storageDir = new File(storagePath);
    	if(!storageDir.exists()){storageDir.mkdir();}
    	File dir = new File(path);
    	if(!dir.exists()){dir.mkdirs();}  //创建路径

    	// The kof file's presence decides whether both copies run. neogeo.zip is copied only
    	// inside the same branch, so it is skipped whenever the kof file already exists.
    	File kofFile=new File(filename);
    	boolean copied=kofFile.exists();
    	try{
    	if(!copied){
    		InputStream kofIn=getResources().getAssets().open(assetFile);
    		FileOutputStream kofOut=new FileOutputStream(filename);
    		byte[] buf=new byte[8*1024];
    		int kofCount=0;

    		try{
    		while((kofCount=kofIn.read(buf))>0){
    			kofOut.write(buf, 0, kofCount);
    		}
    		}finally{
    		kofOut.close();
    		kofIn.close();
    		}

    	InputStream neogeoIn=getResources().getAssets().open("neogeo.zip");
    	FileOutputStream neogeoOut=new FileOutputStream(path+"/neogeo.zip");
    	int neogeoCount=0;

    	try{
    	while((neogeoCount=neogeoIn.read(buf))>0){
    		neogeoOut.write(buf, 0, neogeoCount);
    	}
    	}finally{
    	neogeoOut.close();
    	neogeoIn.close();
    	}
    	}
    	}catch(IOException e){
    		Log.e("em:",e.getMessage());
    		// Removing the partial file makes the next call redo both copies.
    		kofFile.delete();  //下次再复制
    		return false;
    	}

    	      
    	return true;
	}


	//自动解压data13.zip
	public boolean copyFiles() {
		final SharedPreferences.Editor editor;
		final SharedPreferences ss = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// A stored 1 means extraction already finished. In that case the method returns true
		// without touching the assets.
		int i = ss.getInt("copyfile", 0);
		if(i !=1)
    	try {

		final ZipInputStream zis = new ZipInputStream(new BufferedInputStream(getResources().getAssets().open("data13.zip")));
		ZipEntry entry = null;
		final byte data[] = new byte[BUFFER_SIZE];
		try {
		// decompress each entry inside the ZIP file
		while ((entry = zis.getNextEntry()) != null) {

			// mkdir creates only the last level, so a directory's parent must already exist or
			// appear earlier in the archive.
			if (entry.isDirectory()) {
				File f = new File(storagePath + File.separator + entry.getName());
				f.mkdir();
				continue;
			}

			// unzip to this path
			final String destFN = storagePath + File.separator + entry.getName();
			// place the input stream to a dest stream
			BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(destFN), BUFFER_SIZE);
			int count = 0;
			try {
			while ((count = zis.read(data, 0, BUFFER_SIZE)) != -1) {
				dest.write(data, 0, count);
			}

			dest.flush();
			} finally {
			dest.close();
			}
		}
		} finally {
		zis.close();
		}
		// The flag is written only after every entry is extracted, so an exception part way
		// through leaves it unset and the next call extracts again.
		editor = ss.edit();

		editor.putInt("copyfile", 1);
		// 提交数据存入到配置文件
		editor.commit();
    	}
    	catch(Exception e){e.printStackTrace();return false;}
		return true;
	}

	@Override
	public void run() {
		// Uses the same 0-or-1 protocol as the start button's thread, so the handler treats an
		// init() result like an extraction result.
		handler.sendEmptyMessage(init()?0:1);  //调用主线程中handler中的方法
	}




    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        //在onDestroy()中释放点金平台资源
        DianJinPlatform.destroy();
    }
}
