/*
 * Shows a scrolling list of lecture categories read from an XML feed and opens a sub-list activity
 * for the tapped category. At start a background probe checks the server. If it answers and no
 * saved copy exists, a worker thread downloads and parses the feed while another thread writes the
 * raw feed to a dot-named file on external storage. When that file already exists it is parsed at
 * start and refreshed in the background instead. Parser threads never touch the list themselves:
 * each finished category is posted to the handler, which appends it, redraws the list and advances
 * the progress dialog.
 */
package com.evmevex.zakirnaik;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainActivity extends ListActivity
{
	/**
	 * Only used to build the first-run preference key, so changing this value makes the help
	 * dialog appear once more.
	 */
	final String VERSION = "1.3";
	
	/**
	 * Categories in display order; appended only by the handler on the UI thread, and read by the
	 * adapter and the click listener.
	 */
	ArrayList<Programs> mPrograms = new ArrayList<Programs>();
	/**
	 * Feed address used by both the parsing download and the copy saved to the card.
	 */
	String URL = "http://maker.example/zakirnaik/getzakir.xml";
	ProgressDialog mProgressDialog = null;
	/**
	 * Folder under the external storage root that holds the saved ".programs" feed.
	 */
	String mSDCardFolder = "/ZakirNaik/";
	final Context mContext = this;
	
	/**
	 * Command codes are negative because the handler treats any other what value, such as 6, as an
	 * absolute progress value, so real progress values must stay at zero or above.
	 */
	final int PROGRESS_DISMISS = -1;
	final int PROGRESS_INCREMENT = -2;
	final int PROGRESS_INITIALIZE = -3;
	final int PROGRESS_COMPLETE = -4;
	
	MyProgramsListAdapter mAdapter = null;
	
	
	/**
	 * Created with the no-argument constructor on the activity's thread, so every branch runs on
	 * the UI thread, where the list and dialog may be changed.
	 */
	final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(final Message msg)
        {
        	if(msg.what == PROGRESS_INITIALIZE)
        	{
        		displayProgress();
        	}
        	else if(msg.what == PROGRESS_COMPLETE)
        	{
        		// Sent after a parse ends, whether it succeeded or failed, so the dialog never
        		// stays up after a finished attempt.
        		mProgressDialog.dismiss();
        		mAdapter.notifyDataSetChanged();
        	}
        	else if(msg.what == PROGRESS_DISMISS)
        	{
        		mProgressDialog.dismiss();
        	}
        	else if(msg.what == PROGRESS_INCREMENT)
        	{
        		// msg.obj is one complete category built by a parser thread.
        		mPrograms.add((Programs) msg.obj);
        		mAdapter.notifyDataSetChanged();
        		// Each category adds one step; starting from 6 after the connection opens, 94
        		// categories bring the bar to 100 and the next one closes the dialog.
        		if(mProgressDialog.getProgress() > 99)
        		{
        			mProgressDialog.dismiss();
        		}
        		else{	mProgressDialog.setProgress(mProgressDialog.getProgress() + 1);	}
        	}
        	else{	mProgressDialog.setProgress(msg.what);	}
        }
    };
	
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        ListView thisList = getListView();
        
        thisList.setFastScrollEnabled(true);
        thisList.setBackgroundColor(Color.WHITE);
        thisList.setCacheColorHint(Color.WHITE);
        thisList.setDivider(new GradientDrawable( GradientDrawable.Orientation.RIGHT_LEFT, new int[] {0x00FFFFFF, 0xFF558AD8, 0x00FFFFFF }));
        thisList.setDividerHeight(2);
        thisList.setOnItemClickListener( new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id)
			{
				// Position 0 is the header image, so list position p maps to mPrograms index p -
				// 1; the first category sits at position 1 and index 0.
				if(position > 0)
				{
					Intent subList = new Intent(getApplicationContext(), SubCategoryActivity.class);
					subList.putParcelableArrayListExtra("program", mPrograms.get(position - 1).getProgramList());
					subList.putExtra("title", mPrograms.get(position -1).getTitle());
					startActivity(subList);
				}
			}
        });
        
        // Display header
        ImageView headerIV = new ImageView(this);
        headerIV.setBackgroundResource(R.drawable.head);
        thisList.addHeaderView(headerIV);
        thisList.setHeaderDividersEnabled(false);
        
        //Display help information for first time users
        if(getFirstTime(this).equalsIgnoreCase(""))
        {
    		// An empty value means no key exists yet for this VERSION; storing "done" stops the
    		// dialog on later launches.
    		displayDialog("Help");
    		setFirstTime(this,"done");
        }
        
        
        // Posted before any worker starts, so the dialog exists before the handler receives any
        // message that dismisses it or reads its progress.
        sendMessage(PROGRESS_INITIALIZE);
        new InternetChecker().execute();
        
        mAdapter = new MyProgramsListAdapter();
        thisList.setAdapter(mAdapter);
        
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        path = path + mSDCardFolder + ".programs";
        File programFile = new File(path);
        // A saved feed is shown at once from the card, while InternetChecker decides whether to
        // refresh it.
        if(programFile.exists())
        	new SdcardReader().start();
    }
    
    
    private void displayProgress()
    {
    	// A new dialog is built for each INITIALIZE; it cannot be cancelled, so it stays until a
    	// dismiss, complete or 100-step message.
    	mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMessage("Downloading content...");
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
    }
    
  private void fetchPrograms()
    {
		try
		{
			  URL url = new URL(URL);
			  HttpURLConnection c = (HttpURLConnection) url.openConnection();
			  // Moves the bar to 6 once the connection object exists, as a first visible step.
			  sendMessage(6);
			  c.setUseCaches(false);
			  XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			  factory.setNamespaceAware(true);
			  XmlPullParser xpp = factory.newPullParser();
			  xpp.setInput(c.getInputStream(), null);
			  // Makes a second, separate request for the same feed so the raw XML is cached on the
			  // card while this thread parses its own stream.
			  new SaveProgramList().start();
			  
			  int eventType = xpp.getEventType();
			  ArrayList<Program> programParts = new ArrayList<Program>();
			  
			  // A placeholder, so a description found before any programs tag has an object to
			  // land on; it is replaced when the first category opens.
			  Programs mainProgram = new Programs();
			  
			  while (eventType != XmlPullParser.END_DOCUMENT) 
			  {
				// Errors are caught per event, so one malformed element is printed and skipped and
				// parsing carries on with the next event.
				try
				  {
			      if(eventType == XmlPullParser.START_TAG) 
			      {
			    	if(xpp.getName().equalsIgnoreCase("program"))
			    	{
			    		Program program = new Program();
			    		// Attributes are read by position, not by name: title, link, type.
			    		// Appending "" turns a missing value (null) into the text "null".
			    		program.setTitle(xpp.getAttributeValue(0) + "");
			    		program.setLink(xpp.getAttributeValue(1) + "");
			    		program.setType(xpp.getAttributeValue(2) + "");
			    		// nextText reads the element's text and leaves the parser on its end tag,
			    		// so the next call to next() moves past the whole element.
			    		program.setDesc(xpp.nextText() + "");
			    		programParts.add(program);
			    	}
			    	if(xpp.getName().equalsIgnoreCase("programs"))
			    	{ 
			    		mainProgram = new Programs();
			    		// A fresh list per category, so categories already posted keep their own
			    		// items.
			    		programParts = new ArrayList<Program>();
			    		mainProgram.setTitle(xpp.getAttributeValue(0) + "");
			    		mainProgram.setType(xpp.getAttributeValue(1) + "");
			    	}
			    	if(xpp.getName().equalsIgnoreCase("description"))
			    	{
			    		mainProgram.setDescription(xpp.nextText() + "");
			    	}
			      } 
			      else if(eventType == XmlPullParser.END_TAG) 
			      {
			    	  if(xpp.getName().equalsIgnoreCase("programs"))
				    	{
			    		  mainProgram.setProgramList(programParts);
			    		  // The list is read on the UI thread, so the category is added there.
			    		  mHandler.obtainMessage(PROGRESS_INCREMENT, mainProgram).sendToTarget();
				    	}
			      } 
			  }catch(Exception e){e.printStackTrace();}
			  eventType = xpp.next();
			  }
			  // PROGRESS_COMPLETE is sent below even when the connection or parser fails, closing
			  // the dialog.
			  c.disconnect();
			} 
			catch (Exception e) { e.printStackTrace(); }
		sendMessage(PROGRESS_COMPLETE);
    }
    
    protected void displayToast(String message)
    {
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }
    /**
     * Started only when the server answers and no saved feed exists.
     */
    class Downloader extends Thread
    {
    	public void run()
    	{
    		fetchPrograms();
    	}
    }
    /**
     * Posts a bare code with no object; used for commands and absolute progress values.
     */
    private void sendMessage(int message)
	{
		Message msg = mHandler.obtainMessage();
	    msg.what = message;
	    mHandler.sendMessage(msg);
	}
    /**
     * Reports only whether the system has a connected active network; no active network gives
     * false.
     */
    private boolean isNetworkAvailableOld() 
    {
    	ConnectivityManager mConnMan =  (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = mConnMan.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }        
        return info.isConnected();
    }
    /**
     * Counts as connected only when the host returns HTTP 200 within the 5-second connect limit;
     * any IO error gives false. It blocks, so it is called from InternetChecker's background
     * method.
     */
    public boolean isNetworkAvailable() 
    {
        boolean connected = false;
        try                                           
        {
            URL url = new URL("http://www.maker.example");
            HttpURLConnection urlc=(HttpURLConnection)url.openConnection();
            urlc.setConnectTimeout(5000);
            urlc.connect();
            if(urlc.getResponseCode()==HttpURLConnection.HTTP_OK)            
                connected=true;
            urlc.disconnect();
        }catch (MalformedURLException e){} 
        catch (IOException e){}
        return connected;
    }
    
    /**
     * Uses the same parsing rules as fetchPrograms on the saved file, so any change to the feed
     * format must be made in both methods.
     */
    private void readProgramsFromSdcard()
    {
    	String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        path = path + mSDCardFolder + ".programs";
        File programFile = new File(path);
		try
		{
			  FileInputStream programStream = new FileInputStream(programFile);
			  
			  XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			  factory.setNamespaceAware(true);
			  XmlPullParser xpp = factory.newPullParser();
			  xpp.setInput(programStream, null);
			  
			  int eventType = xpp.getEventType();
			  ArrayList<Program> programParts = new ArrayList<Program>();
			  
			  Programs mainProgram = new Programs();
			  
			  while (eventType != XmlPullParser.END_DOCUMENT) 
			  {
				try
				  {
			      if(eventType == XmlPullParser.START_TAG) 
			      {
			    	if(xpp.getName().equalsIgnoreCase("program"))
			    	{
			    		Program program = new Program();
			    		program.setTitle(xpp.getAttributeValue(0) + "");
			    		program.setLink(xpp.getAttributeValue(1) + "");
			    		program.setType(xpp.getAttributeValue(2) + "");
			    		program.setDesc(xpp.nextText() + "");
			    		programParts.add(program);
			    	}
			    	if(xpp.getName().equalsIgnoreCase("programs"))
			    	{ 
			    		mainProgram = new Programs();
			    		programParts = new ArrayList<Program>();
			    		mainProgram.setTitle(xpp.getAttributeValue(0) + "");
			    		mainProgram.setType(xpp.getAttributeValue(1) + "");
			    	}
			    	if(xpp.getName().equalsIgnoreCase("description"))
			    	{
			    		mainProgram.setDescription(xpp.nextText() + "");
			    	}
			      } 
			      else if(eventType == XmlPullParser.END_TAG) 
			      {
			    	  if(xpp.getName().equalsIgnoreCase("programs"))
				    	{
			    		  mainProgram.setProgramList(programParts);
			    		  // The list is read on the UI thread, so the category is added there.
			    		  mHandler.obtainMessage(PROGRESS_INCREMENT, mainProgram).sendToTarget();
				    	}
			      } 
			  }catch(Exception e){e.printStackTrace();}
			  eventType = xpp.next();
			  }
			  programStream.close();
			} 
			catch (Exception e) { e.printStackTrace(); }
    	// Sent even when the file can't be opened or parsed, so the dialog is closed.
    	sendMessage(PROGRESS_COMPLETE);
    }
    
    class SdcardReader extends Thread
    {
    	public void run()
    	{
    		readProgramsFromSdcard();
    	}
    }
    /**
     * Draws each category as a row, reading mPrograms directly, so it must only be notified from
     * the UI thread after that list changes.
     */
    class MyProgramsListAdapter extends BaseAdapter {
    	
		@Override
        public int getCount() { return mPrograms.size();}
        @Override
        public Programs getItem(int i) { return mPrograms.get(i); }
        @Override
        public long getItemId(int i) { return i;}
        
        @Override
    	public View getView(int position, View convertView, ViewGroup parent) 
    	{
        	LinearLayout thisView;
        	// A recycled row already holds the inflated layout, so only its contents are reset
        	// below.
        	if(convertView == null)
    		{
    			thisView = new LinearLayout(getApplicationContext());
    			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			layoutInflater.inflate(R.layout.list_row, thisView, true);
    		}
    			else { thisView = (LinearLayout) convertView; }
    		
    		Programs programs = mPrograms.get(position);
    		
    		TextView title = thisView.findViewById(R.id.titleTV);
    		TextView desc = thisView.findViewById(R.id.descTV);
    		ImageView icon = thisView.findViewById(R.id.type);
    		
    		title.setBackgroundDrawable(new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF558AD8, 0x00FFFFFF, 0xFF558AD8 }));
    		title.setTextColor(0xFF558AD8);
    		title.setText(Html.fromHtml("<B>" + programs.getTitle() + "</B>"));
    		
    		desc.setText(programs.getDescription() + "");
    		desc.setPadding(10, 10, 10, 10);
    		
    		// Rows of type "audio", in any case, get the speaker icon; every other type gets the
    		// gallery icon.
    		if(programs.getType().equalsIgnoreCase("audio"))
        		icon.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
        	else 
        		icon.setImageResource(android.R.drawable.ic_menu_gallery);
    		return thisView;
    	}
    }    
    /**
     * Runs the blocking probe off the UI thread, then chooses on the UI thread between a refresh,
     * a full download or a notice.
     */
    class InternetChecker extends AsyncTask<String,Integer,Boolean>
	{
	    @Override
	    protected Boolean doInBackground(String... params)
	    {
	    	return isNetworkAvailable();
	    }
	    @Override
	    protected void onPostExecute(Boolean result) 
	    {
	        super.onPostExecute(result);        
	        
	        if(result)
	        {
	        	String path = Environment.getExternalStorageDirectory().getAbsolutePath();
	            path = path + mSDCardFolder + ".programs";
	            File programFile = new File(path);
	        	// With a saved feed already being shown, only the cached copy is refreshed;
	        	// without one, the full parse-and-save download starts.
	        	if(programFile.exists()) { new SaveProgramList().start(); } else { new Downloader().start(); }
	        }
	        else
	        {
	        	
	        	String path = Environment.getExternalStorageDirectory().getAbsolutePath();
	            path = path + mSDCardFolder + ".programs";
	            File programFile = new File(path);
	        	
	        	if(programFile.exists()) { displayToast("Subahana Allah, No Internet !\nOnly saved talks can be played"); }
	        	else { displayToast("Subahana Allah, No Internet !\nPlease verify and try again."); sendMessage(PROGRESS_DISMISS); }
	        }
	    }
	}
    /**
     * Copies the feed byte for byte to ".programs" in the app folder, replacing the earlier copy.
     */
    class SaveProgramList extends Thread
    {
    	public void run()
    	{
    		try
    		{
    			URL url = new URL(URL);
    			
        		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        		connection.setRequestMethod("GET");
        		connection.setDoInput(true);
        		connection.connect();
        		// The saved copy is replaced only once the server sends the list.
        		InputStream input = connection.getInputStream();
        		
        		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        		path = path + mSDCardFolder;
    	        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + mSDCardFolder);
    	        // mkdir creates one level only, so the storage root must already exist.
    	        if(!folder.exists()) folder.mkdir();
        		
    	        File file = new File(path, ".programs");
        		
        		if (file.exists()) 
		        {
		        	file.delete();
		        	file.createNewFile();
		        }
        		
        		FileOutputStream output = new FileOutputStream (new File(path, ".programs"));
        		
        		byte[] buffer = new byte[1024];
        		
        		int length = 0;
        		// read returns -1 at the end of the stream; each pass writes only the bytes
        		// actually read, up to 1024.
        		while( (length = input.read(buffer)) != -1) { output.write(buffer,0,length); }
        		
        		output.close();
        		input.close();
        		connection.disconnect();
    		}
    		catch(Exception ex){ex.printStackTrace();}
    	}
    }
    
    /***	OPTIONS SECTION		***/
    public boolean onCreateOptionsMenu(Menu menu)
	{
    	super.onCreateOptionsMenu(menu);
		// Item ids choose the action in onOptionsItemSelected; their order on screen follows
		// insertion, not the id.
		menu.add(0, 0, 0, "Zakir Naik").setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, 3, 0, "Help").setIcon(android.R.drawable.ic_menu_help);
		menu.add(0, 1, 0, "Contact us").setIcon(android.R.drawable.ic_dialog_email);
		menu.add(0, 2, 0, "Exit").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 0: displayDialog("Dr Zakir Naik");
					break;
			case 1: displayDialog("Contact Us");
					break;
			// Ends the activity through finish().
			case 2: super.onDestroy();
					finish();
					break;
			case 3: displayDialog("Help");
					break;
		}
		return true ;
	}
	
	/**
	 * The title both labels the dialog and chooses which bundled page the web view loads.
	 */
	private void displayDialog(String title)
	{
		LayoutInflater layoutInflater 	= (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout 			= layoutInflater.inflate(R.layout.popup, null);
		
		WebView web 			= layout.findViewById(R.id.webView);
		web.setHorizontalScrollBarEnabled(false);
		// Matched case-insensitively: "help" and "Contact Us" pick their pages, and any other
		// title, such as "Dr Zakir Naik", loads zakir.html.
		if(title.equalsIgnoreCase("help"))
			web.loadUrl("file:///android_asset/help.htm");
		else if (title.equalsIgnoreCase("Contact Us"))
			web.loadUrl("file:///android_asset/contactus.htm");
		else
			web.loadUrl("file:///android_asset/zakir.html");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		
		AlertDialog alertDialog = builder.create();
	
		alertDialog.setTitle(title);
		
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				dialog.dismiss();
			}
		});
		alertDialog.setButton("Dismiss", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
			});
		alertDialog.show();
	}
	
	/***	FIRST TIME CHECKERS		***/
	public String getFirstTime(Context context)
	{
		SharedPreferences settings 	= PreferenceManager.getDefaultSharedPreferences(context);
		// The key is "firstTime" joined with VERSION, so each version has its own flag and an
		// empty default means it was never set.
		return settings.getString("firstTime" + VERSION, "");
	}
	
	public void setFirstTime(Context context, String value)
	{
		SharedPreferences 			settings 	= PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor	editor		= settings.edit();
										editor.putString("firstTime" + VERSION, value);
		// commit writes synchronously, so the flag is stored before onCreate continues.
		editor.commit();
	}
}
