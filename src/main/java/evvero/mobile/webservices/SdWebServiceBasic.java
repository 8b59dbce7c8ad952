/*
 * Requests an XML document from the URL a subclass supplies, parses it with SAX into data items
 * the subclass creates, reports each item as a Progress and the final counts and any error as a
 * Result through settable callbacks. Plain, async and "save" variants differ in where the bytes
 * come from. The save variants buffer the response, parse it and then write it to a cache file;
 * the cache-first variants read that file and go to the network only when it is missing or fails
 * to parse. A companion "_ver" file holds a 4-byte int compared with getApiVersion to judge cache
 * freshness. Every request replaces httpClient and, when async, asyncState, which cancel relies
 * on.
 */
package evvero.mobile.webservices;

import android.os.AsyncTask;
import android.os.Handler;

import com.veltetec.mel.MainApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import evvero.mobile.core.Action;
import evvero.mobile.core.Action1;
import evvero.mobile.core.AsyncTaskNoParams;
import evvero.mobile.core.SdHttpClient;
import evvero.mobile.core.SdLog;

public abstract class SdWebServiceBasic<Input> extends SdWebServiceBase<Input, SdWebServiceBasic.Progress, SdWebServiceBasic.Result>{
	/**
	 * Every open and download method assigns a fresh client here before its request, so this
	 * initial instance is never opened by this class.
	 */
	private SdHttpClient httpClient = new SdHttpClient();
	/**
	 * Set from each openAsync return and again when a parse starts on an async state; synchronous
	 * paths leave it untouched, so cancel always acts on the last async request.
	 */
	private SdHttpClient.AsyncState asyncState = null;
	/**
	 * The callbacks stay null until set and every dispatcher checks for null; cancel clears
	 * progress and completion but leaves the refresh callback.
	 */
	private Action1<Progress> progressChangedCallback = null;
	private Action1<Result> onCompletedCallback = null;
	private Action onRefreshCallback = null;
	/**
	 * Copied onto each new client only when non-null, so a null referer leaves the client's own
	 * default.
	 */
	public String referer = null;
	
	public Input input;
	
	/**
	 * Placed between MainApp.systemCachePath and getCachePath() in every cache path; e.g. "/cache"
	 * + "/" + "streets.xml" gives "/cache/streets.xml" and the version file
	 * "/cache/streets.xml_ver". Being static and non-final, one assignment changes it for every
	 * subclass.
	 */
	protected static String CACHE_PATH_PREFIX = "/";
	
	public static final int TYPE_STREET = 1;
	public static final int TYPE_BUSINESS = 2;
	public static final int TYPE_LANDMARK = 3;
	
	/**
	 * Called for each request, for the no-response error text and for the log line after an async
	 * parse.
	 */
	protected abstract String getUrl();
	/**
	 * Called once per opening <data> element; the handler then fills content and raw and calls
	 * populateData on the returned object.
	 */
	protected abstract SdWebServiceData createData();
	
	protected Progress createProgress(){
		return new Progress();
	}

	/**
	 * Blocks the calling thread for both the request and the parse, then delivers exactly one
	 * Result to onCompleted on that same thread.
	 */
	public void open(){
		this.httpClient = new SdHttpClient();
		if(this.referer != null)
			this.httpClient.referer = this.referer;
		this.httpClient.authScope = new AuthScope(
				"auth.service.example", 80,
				AuthScope.ANY_REALM);
		this.httpClient.credentials = new UsernamePasswordCredentials(
				"YOUR_USERNAME", "YOUR_PASSWORD");
		
		SdHttpClient.ResultState rs = this.httpClient.open(this.getUrl());
		
		// A null ResultState is turned into an error Result, so the completion callback still
		// fires once.
		this.onCompleted(rs != null ? this.parseProcess(rs) : this.noResponse());
	}
	
	/** The result of a synchronous request that got no response: empty, with an IOException. */
	private Result noResponse(){
		Result result = new Result();
		result.err = new IOException("No response from " + this.getUrl());
		return result;
	}
	
	/**
	 * Parsing happens in onOpenComplete and the stored result is passed on from onPostOpen; the
	 * anonymous field carries it between the two hooks, so onPostOpen sees null if onOpenComplete
	 * has not run first.
	 */
	public void openAsync(){
		this.httpClient = new SdHttpClient(){
			Result result = null;
			@Override
			protected void onOpenComplete(AsyncState state) {
				this.result = parseProcess(state);
			}
			
			@Override
			protected void onPostOpen() {
				onCompleted(this.result);
			}
		};
		
		if(this.referer != null)
			this.httpClient.referer = this.referer;
		this.httpClient.authScope = new AuthScope(
				"auth.service.example", 80,
				AuthScope.ANY_REALM);
		this.httpClient.credentials = new UsernamePasswordCredentials(
				"YOUR_USERNAME", "YOUR_PASSWORD");
		
		// Kept so cancel can reach the pending request.
		this.asyncState = this.httpClient.openAsync(this.getUrl());
	}
	
	/**
	 * Builds a new SAX parser per call and uses createXmlHandler, so progress callbacks fire item
	 * by item during the parse. total comes from the dataset attribute and realCount from the
	 * number of <data> elements seen. Both are assigned only after a full parse, so any failure
	 * leaves them at 0 with the exception in err. The response stream is closed in every case.
	 */
	private Result parseProcess(SdHttpClient.ResultState resultState){
		Result result = new Result();
		InputStream is = null;
		try {
			XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			DefaultXmlHandler myXmlHandler = this.createXmlHandler();
			xr.setContentHandler(myXmlHandler);
			is = resultState.inputStream;
			xr.parse(new InputSource(is));
			result.total = myXmlHandler.total;
			result.realCount = myXmlHandler.currentCount;
		} catch (IOException e) {
			result.err = e;
		} catch (Exception e){
			result.err = e;
		}
		finally{
			if(is != null)
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		
		return result;
	}
	
	/**
	 * Records the state before parsing so cancel can reach it, then behaves like the ResultState
	 * overload and logs the URL afterwards.
	 */
	private Result parseProcess(SdHttpClient.AsyncState state){
		this.asyncState = state;
		Result result = new Result();
		InputStream is = null;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			DefaultXmlHandler myXmlHandler = createXmlHandler();
			xr.setContentHandler(myXmlHandler);
			is = state.resultState.inputStream;
			xr.parse(new InputSource(is));
			result.total = myXmlHandler.total;
			result.realCount = myXmlHandler.currentCount;	
		} catch (IOException e) {
			result.err = e;
		} catch (Exception e){
			result.err = e;
		}
		finally{
			if(is != null)
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		
		SdLog.log("Service: " + this.getUrl());
		
		return result;
	}
	
	/**
	 * Cancels the request, then, if a response stream exists, aborts it in a background task: an
	 * EofSensorInputStream drops its connection via abortConnection and any other stream is simply
	 * closed. Failures are ignored. Clearing the callbacks afterwards means a parse still running
	 * delivers no further progress or completion.
	 */
	public void cancel(){
		if(this.asyncState != null){
			this.asyncState.Cancel();
			if(this.asyncState.resultState != null){
				try{
					new AsyncTaskNoParams<String, String>(){
						@Override
						protected String doInBackground(Void... params) {
							try{
								if(asyncState.resultState.inputStream instanceof org.apache.http.conn.EofSensorInputStream)
									((org.apache.http.conn.EofSensorInputStream)asyncState.resultState.inputStream).abortConnection();
								else
									asyncState.resultState.inputStream.close();
								asyncState.resultState.inputStream = null;
							}
							catch(Exception e){
								
							}
							
							return null;
						}
					}.execute();
				} catch (Exception e) {
				}	
			}
		}
		
		this.progressChangedCallback = null;
		this.onCompletedCallback = null;
	}
	
	public void setProgressChangedCallback(Action1<Progress> callback){
		this.progressChangedCallback = callback;
	}
	
	public void setOnCompletedCallback(Action1<Result> callback){
		this.onCompletedCallback = callback;
	}
	
	public void onProgressChanged(Progress progress){
		if(this.progressChangedCallback != null)
			this.progressChangedCallback.doProcess(progress);
	}
	
	public void onCompleted(Result result){
		if(this.onCompletedCallback != null)
			this.onCompletedCallback.doProcess(result);
	}
	
	public void setOnRefreshCallback(Action callback){
		this.onRefreshCallback = callback;
	}
	
	public void onRefresh(){
		if(this.onRefreshCallback != null)
			this.onRefreshCallback.doProcess();
	}
	
	//region OpenSave
	
	protected int getApiVersion(){
		// Default freshness threshold for openSaveAsyncVersion; override to tie a subclass's cache
		// to its own version.
		return MainApp.apiVersion;
	}
	/**
	 * With this empty default every cache path is just systemCachePath plus CACHE_PATH_PREFIX,
	 * shared by all subclasses that do not override it.
	 */
	protected String getCachePath(){return "";};

	/**
	 * Reads the whole response into memory, closes the network stream, parses the in-memory copy
	 * and only then writes the bytes to the cache file. A parse exception skips the write, so a
	 * cache file only ever receives bytes that parsed. Write failures are swallowed, so a
	 * successful Result does not prove the file was saved. Unlike parseProcess it delivers the
	 * Result to onCompleted itself.
	 */
	private void parseSaveProcess(SdHttpClient.AsyncState state){
		this.asyncState = state;
		Result result = new Result();
		InputStream is = null;
		
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			DefaultXmlHandler myXmlHandler = createXmlHandler();
			xr.setContentHandler(myXmlHandler);
			is = state.resultState.inputStream;
			String fileName = null;
			FileOutputStream fs = null;
			byte[] bytearr = null;
			ByteArrayOutputStream bo = null;
			try{
				// String concatenation never yields null, so the branch below always runs.
				fileName = MainApp.systemCachePath + CACHE_PATH_PREFIX + this.getCachePath();
				if(fileName != null){
					try
					{
						bo = new ByteArrayOutputStream();
						int readSize = 1024;
						// readSize starts at 1024 only to enter the loop, and each new buffer is
						// sized to the previous read count. For a 2500-byte response the reads
						// return 1024, 1024, 452, then -1 on a 452-byte buffer, giving 2500 bytes.
						// A short read shrinks later chunks but loses nothing.
						while(readSize > 0){
							byte[] buffer = new byte[readSize];
							readSize = is.read(buffer, 0, buffer.length);
							if(readSize > 0)
								bo.write(buffer, 0, readSize);
						}					
						bytearr = bo.toByteArray();
						bo.close();
						if(is != null) is.close();
					}
					catch(Exception err){}	
					finally{
						if(bo != null) {
							bo.close();
							bo = null;
						}
						if(is != null) is.close();
					}
					// a failed read leaves bytearr null, so this throws and the error lands in result.err
					is = new ByteArrayInputStream(bytearr);
				}
				xr.parse(new InputSource(is));
				result.total = myXmlHandler.total;
				result.realCount = myXmlHandler.currentCount;

				// Parent directories are created first and any existing cache file is overwritten
				// in full.
				if(fileName != null && bytearr != null)
				{								
					try
					{
						File find = new File(fileName);
						File dirf = find.getParentFile();
						if(dirf != null && !dirf.exists())
							dirf.mkdirs();
						fs = new FileOutputStream(fileName);							
						fs.write(bytearr);
						fs.flush();
					}
					catch(Exception err){}
					finally{
						if(fs != null){
							fs.close();
							fs = null;
						}
					}									
				}
				
			} catch (IOException e) {
				result.err = e;
			} catch (Exception e){
				result.err = e;
			}finally{				
				if(is != null)
					try {
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		} catch (Exception e){
			result.err = e;
		}
		finally{
			if(is != null)
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		
		// Reached on success and on every caught failure, so exactly one completion is delivered
		// per call.
		this.onCompleted(result);
	}
	
	/**
	 * Synchronous twin of the async overload; it neither records asyncState nor logs the URL.
	 */
	private void parseSaveProcess(SdHttpClient.ResultState resultState){
		Result result = new Result();
		InputStream is = null;
		try {
			XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			DefaultXmlHandler myXmlHandler = createXmlHandler();
			xr.setContentHandler(myXmlHandler);
			is = resultState.inputStream;
			String fileName = null;
			FileOutputStream fs = null;
			byte[] bytearr = null;
			ByteArrayOutputStream bo = null;
			try{
				fileName = MainApp.systemCachePath + CACHE_PATH_PREFIX + this.getCachePath();
				if(fileName != null){
					try
					{
						bo = new ByteArrayOutputStream();
						int readSize = 1024;
						while(readSize > 0){
							byte[] buffer = new byte[readSize];
							readSize = is.read(buffer, 0, buffer.length);
							if(readSize > 0)
								bo.write(buffer, 0, readSize);
						}					
						bytearr = bo.toByteArray();
						bo.close();
						if(is != null) is.close();
					}
					catch(Exception err){}	
					finally{
						if(bo != null) {
							bo.close();
							bo = null;
						}
						if(is != null) is.close();
					}
					// a failed read leaves bytearr null, so this throws and the error lands in result.err
					is = new ByteArrayInputStream(bytearr);
				}
				xr.parse(new InputSource(is));
				result.total = myXmlHandler.total;
				result.realCount = myXmlHandler.currentCount;

				if(fileName != null && bytearr != null)
				{								
					try
					{
						File find = new File(fileName);
						File dirf = find.getParentFile();
						if(dirf != null && !dirf.exists())
							dirf.mkdirs();
						fs = new FileOutputStream(fileName);							
						fs.write(bytearr);
						fs.flush();
					}
					catch(Exception err){}
					finally{
						if(fs != null){
							fs.close();
							fs = null;
						}
					}									
				}
				
			} catch (IOException e) {
				result.err = e;
			} catch (Exception e){
				result.err = e;
			}finally{				
				if(is != null)
					try {
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		} catch (Exception e){
			result.err = e;
		}
		finally{
			if(is != null)
				try {
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		
		this.onCompleted(result);
	}
	
	/**
	 * The default handler forwards each parsed item to this service's progress callback.
	 * loadFromStream uses it as well, so reading from cache also fires progress. An override must
	 * still fill total and currentCount, which the parse methods read afterwards.
	 */
	protected DefaultXmlHandler createXmlHandler() {
		return new SdWebServiceXmlHandler(){
			@Override
			protected void onProgressChanged(Progress e) {
				SdWebServiceBasic.this.onProgressChanged(e);
			}		
		};
	}
	
	/**
	 * The cache check, including a full parse of the file, runs on the caller's thread. A file
	 * that parses without error completes the call and skips the network. Otherwise onRefresh
	 * fires and an async download parses and rewrites the cache. A file that fails midway has
	 * already sent progress for the items before the error, and the download then reports them
	 * again.
	 */
	public void openSaveAsync(){
		
		String filename = MainApp.systemCachePath + CACHE_PATH_PREFIX + this.getCachePath();
		Result result = null;
		boolean isLoaded = false;
		if(filename != null){
			if((new File(filename)).exists()){
				result = this.loadFromFile(filename);
				// loadFromFile never returns null, so err alone decides. An empty or truncated
				// file makes the SAX parse throw and is treated like a missing one.
				if(result != null && result.err == null){
					isLoaded = true;
					this.onCompleted(result);
				};
			}
		}
		
		if(!isLoaded){
			this.onRefresh();
			
			this.httpClient = new SdHttpClient(){
				@Override
				protected void onOpenComplete(SdHttpClient.AsyncState state) {
					parseSaveProcess(state);
				}
			};
			
			if(this.referer != null)
				this.httpClient.referer = this.referer;
			this.httpClient.authScope = new AuthScope(
					"auth.service.example", 80,
					AuthScope.ANY_REALM);
			this.httpClient.credentials = new UsernamePasswordCredentials(
					"YOUR_USERNAME", "YOUR_PASSWORD");		
			this.asyncState = this.httpClient.openAsync(this.getUrl());
						
		}
	}
	
	/**
	 * Synchronous version of openSaveAsync: cache first, then a blocking download that rewrites
	 * the cache.
	 */
	public void openSave(){
		String filename = MainApp.systemCachePath + CACHE_PATH_PREFIX + this.getCachePath();
		Result result = null;
		
		boolean isLoaded = false;
		if(filename != null){
			if((new File(filename)).exists()){
				result = this.loadFromFile(filename);			
				if(result != null && result.err == null){
					isLoaded = true;
					this.onCompleted(result);
				}
			}
		}
		
		if(!isLoaded){
			this.onRefresh();
			
			this.httpClient = new SdHttpClient();
			if(this.referer != null)
				this.httpClient.referer = this.referer;
			this.httpClient.authScope = new AuthScope(
					"auth.service.example", 80,
					AuthScope.ANY_REALM);
			this.httpClient.credentials = new UsernamePasswordCredentials(
					"YOUR_USERNAME", "YOUR_PASSWORD");
			
			SdHttpClient.ResultState rs = this.httpClient.open(this.getUrl());
			
			// With no response nothing is written and the no-response error is delivered.
			if(rs != null)
				this.parseSaveProcess(rs);
			else
				this.onCompleted(this.noResponse());
			
		}
	}
	
	/**
	 * Skips reading the cache and always downloads synchronously, overwriting the cache when the
	 * response parses.
	 */
	public void downloadSave(){

		this.httpClient = new SdHttpClient(){
			@Override
			protected void onOpenComplete(SdHttpClient.AsyncState state) {
				parseSaveProcess(state);
			}
		};
		
		if(this.referer != null)
			this.httpClient.referer = this.referer;
		this.httpClient.authScope = new AuthScope(
				"auth.service.example", 80,
				AuthScope.ANY_REALM);
		this.httpClient.credentials = new UsernamePasswordCredentials(
				"YOUR_USERNAME", "YOUR_PASSWORD");		
		SdHttpClient.ResultState rs = this.httpClient.open(this.getUrl());
		
		if(rs != null)
			this.parseSaveProcess(rs);
		else
			this.onCompleted(this.noResponse());
		
	}
	
	/**
	 * Always downloads asynchronously and rewrites the cache; unlike openSaveAsync it does not
	 * call onRefresh.
	 */
	public void downloadSaveAsync(){

		this.httpClient = new SdHttpClient(){
			@Override
			protected void onOpenComplete(SdHttpClient.AsyncState state) {
				parseSaveProcess(state);
			}
		};
		
		if(this.referer != null)
			this.httpClient.referer = this.referer;
		this.httpClient.authScope = new AuthScope(
				"auth.service.example", 80,
				AuthScope.ANY_REALM);
		this.httpClient.credentials = new UsernamePasswordCredentials(
				"YOUR_USERNAME", "YOUR_PASSWORD");		
		this.asyncState = this.httpClient.openAsync(this.getUrl());
		
	}

	/**
	 * realCount is copied from the dataset total rather than counted, so a file with total="50"
	 * and 20 <data> elements reports 50 for both. The stream is left open for the caller to close,
	 * and any exception ends up in err.
	 */
	public Result loadFromStream(InputStream stream) {
		Result result = new Result();
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			DefaultXmlHandler myXmlHandler = this.createXmlHandler();
			xr.setContentHandler(myXmlHandler);
			xr.parse(new InputSource(stream));
			result.total = myXmlHandler.total;
			result.realCount = result.total;
		} catch (Exception e){
			result.err = e;
		}
		
		return result;
	}
	
	/**
	 * Wraps a thrown Error such as OutOfMemoryError in an Exception carrying its message, so
	 * callers only ever inspect err; a missing file yields a FileNotFoundException there.
	 */
	public Result loadFromFile(String filename) {		
		Result result = new Result();
		FileInputStream fs = null;
		try{
			fs = new FileInputStream(filename);					
			result = this.loadFromStream(fs);
		} catch (Error err) {
			result.err = new Exception(err.getMessage());
		}
		catch(Exception e){
			result.err = e;
		}
		finally{
			if(fs != null)
				try {
					fs.close();
				} catch (Exception e) {
					
				}
		}
		
		return result;
	}
	
	/**
	 * Delivers the cached result, or its error, to onCompleted on the calling thread.
	 */
	public void loadFromFile() {			
		String filename = MainApp.systemCachePath + CACHE_PATH_PREFIX + this.getCachePath();
		this.onCompleted(this.loadFromFile(filename));		
	}	
	
	/**
	 * Path building and parsing happen in doInBackground; onPostExecute hands the Result to
	 * onCompleted.
	 */
	public void loadFromFileAsync(){
		
		new AsyncTaskNoParams<Void, Result>(){
			@Override
			protected Result doInBackground(Void... params) {
				String filename = MainApp.systemCachePath + CACHE_PATH_PREFIX + getCachePath();
				return loadFromFile(filename);
			}
			
			@Override
			protected void onPostExecute(Result result){
				SdWebServiceBasic.this.onCompleted(result);
			}
			
		}.execute();
		
	}
	
	/**
	 * Each task field holds the latest task so a new request can cancel the pending one before
	 * starting another.
	 */
	private AsyncTask<Void, Integer, Void> mLoadVersionTask = null;
	private AsyncTask<Integer, Void, Void> mVersionSaveTask = null;
	/**
	 * Created inside loadVersionAsync with the calling thread's Looper, so the version callback
	 * runs on that thread, which therefore needs a Looper.
	 */
	private Handler loadVersionHandler;
	/**
	 * Reads the first four bytes of the "_ver" file as a big-endian int, ByteBuffer's default
	 * order. A missing file or a read error gives 0. A short file leaves zero padding: the two
	 * bytes 00 05 become 00 05 00 00, i.e. 327680.
	 */
	private int loadVersion(){
		int result = 0;
		String sysCacheFile = MainApp.systemCachePath + CACHE_PATH_PREFIX + this.getCachePath() + "_ver";
		if((new File(sysCacheFile)).exists()){
			ByteBuffer buffer = null;
			FileInputStream fs = null;
			try{
				fs = new FileInputStream(sysCacheFile);
				byte[] bytearr = new byte[4]; 
				fs.read(bytearr, 0, 4);
				buffer = ByteBuffer.wrap(bytearr);
				
				if(buffer != null)
					result = buffer.getInt();
			}catch(Exception err){
			}finally{
				if(buffer != null)
					try {
						buffer.clear();
						buffer = null;
					} catch (Exception e1) {
					}
				if(fs != null)
					try {
						fs.close();
						fs = null;
					} catch (Exception e) {
					}
			}
		}
		return result;
	}
	
	/**
	 * Cancels any earlier load, reads the version in the background and posts the value to
	 * loadVersionHandler, so the callback runs on the thread that called this method.
	 */
	private void loadVersionAsync(final Action1<Integer> versionCallback){
		if(this.mLoadVersionTask != null)
			this.mLoadVersionTask.cancel(true);
				
		this.loadVersionHandler = new Handler();
		this.mLoadVersionTask = new AsyncTaskNoParams<Integer, Void>(){
			@Override
			protected Void doInBackground(Void... params) {				
				final int result = loadVersion();
				if(loadVersionHandler != null)
					loadVersionHandler.post(new Runnable(){
						@Override
						public void run() {
							if(versionCallback != null)
								versionCallback.doProcess(result);
						}			
					});					
				return null;
			}			
			
			@Override
		   protected void onProgressUpdate(Integer... v){
				if(v != null && v.length > 0)
					if(versionCallback != null)
						versionCallback.doProcess(v[0]);
		    }		
			
		};
		this.mLoadVersionTask.execute((Void)null);
	}

	/**
	 * Writes the value as four big-endian bytes, e.g. 3 as 00 00 00 03, creating parent
	 * directories first. It returns true once write and flush succeed; a failing close is ignored.
	 */
	private boolean saveVersion(int value) {
		boolean result = false;
		String sysCacheFile = MainApp.systemCachePath + CACHE_PATH_PREFIX + this.getCachePath() + "_ver";
		File file = new File(sysCacheFile);
		File f = file.getParentFile();
		if(f != null && !f.exists())
			f.mkdirs();
		FileOutputStream fs = null;
		try{
			ByteBuffer buffer = ByteBuffer.allocate(4);
			buffer.putInt(value);
			byte[] bytearr = buffer.array();
			fs = new FileOutputStream(sysCacheFile); 
			fs.write(bytearr, 0, bytearr.length);
			fs.flush();
			result = true;
		}catch(Exception err){
		}finally{
			if(fs != null)
				try {
					fs.close();
					fs = null;
				} catch (Exception e) {
				}
		}
		return result;
	}
	
	/**
	 * Cancels any pending save before queuing a new one, so quick successive calls leave the last
	 * value to be written.
	 */
	private void saveVersionAsync(int v){

		if(this.mVersionSaveTask != null){
			this.mVersionSaveTask.cancel(true);
		}
			
		this.mVersionSaveTask = new AsyncTask<Integer, Void, Void>(){
			@Override
			protected Void doInBackground(Integer... params) 
		    {
				if(params != null && params.length > 0)
					saveVersion(params[0]);
	        	return null;
		    }
		};
		this.mVersionSaveTask .execute(v);
	}
	
	/**
	 * Uses the cache only when the stored version is at least getApiVersion() and the file parses
	 * cleanly. With a missing version file the stored value is 0, so any positive API version
	 * forces a download. With stored 3 and API 4 it downloads; with 4 and 4 it reads the cache.
	 */
	public void openSaveAsyncVersion(){
		this.loadVersionAsync(new Action1<Integer>(){
			@Override
			public void doProcess(final Integer version) {
				boolean isLoaded = false;
				
				final int apiVersion = getApiVersion();
				
				// The posted value is an autoboxed int and never null, so this unboxing is safe
				// from NullPointerException.
				if(version >= apiVersion){
					String filename = MainApp.systemCachePath + CACHE_PATH_PREFIX + getCachePath();
					Result result = null;
					
					if(filename != null){
						if((new File(filename)).exists()){
							result = loadFromFile(filename);			
							if(result != null && result.err == null){
								isLoaded = true;
								onCompleted(result);
							}
						}
					}
				}
				if(!isLoaded){
					onRefresh();
					
					httpClient = new SdHttpClient(){
						@Override
						protected void onOpenComplete(SdHttpClient.AsyncState state) {
							parseSaveProcess(state);
							// Runs after parseSaveProcess returns, whatever its outcome, so the
							// version file is updated even when the download failed to parse.
							saveVersionAsync(apiVersion);
						}
					};
					
					if(referer != null)
						httpClient.referer = referer;
						httpClient.authScope = new AuthScope(
								"auth.service.example", 80,
								AuthScope.ANY_REALM);
						httpClient.credentials = new UsernamePasswordCredentials(
								"YOUR_USERNAME", "YOUR_PASSWORD");		
								asyncState = httpClient.openAsync(getUrl());
					
				}
			}
		});
	}
	
	//endregion *** *** ***
	
	public class Progress{
		/**
		 * item is the just-populated data object, total is the dataset attribute (0 if absent) and
		 * value is the 1-based count of items so far: 3 of 50 means the third item.
		 */
		public SdWebServiceData item;
		public int total;
		public int value;
	}
	
	/**
	 * total and currentCount are read by the parse methods once parsing ends.
	 */
	public abstract class DefaultXmlHandler extends DefaultHandler{
		public int total = 0;
		public int currentCount = 0;
	}
	
	/**
	 * Text is collected into buffer, which resets at every start tag. For
	 * <data><id>7</id><name>Main St</name></data> raw gets id "7" and name "Main St", and content
	 * ends up "Main St" plus any text after </name>.
	 */
	public abstract class SdWebServiceXmlHandler extends DefaultXmlHandler{

		protected StringBuffer buffer = new StringBuffer();
		protected SdWebServiceData currentItem = null;
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			
			buffer.setLength(0);
			if (localName.equals("dataset")) {
				int v = attributes.getIndex("total");
				// total changes only when the attribute exists; a non-numeric value is logged and
				// total keeps its earlier value, 0 unless set before.
				if(v > -1)
					try{
						total = Integer.parseInt(attributes.getValue("total"));
					}
					catch (NumberFormatException e){
						e.printStackTrace();
					}
			}else if (localName.equals("data")) {
				
				currentItem = createData();
				
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			
			if (localName.equals("data")) {
				// Incremented before the Progress is built, so value starts at 1.
				currentCount++;
				
				currentItem.content = buffer.toString();
				
				// Called after content is set, so populateData can read both content and raw.
				currentItem.populateData();
				
				Progress e = new Progress();
				e.item = currentItem;
				e.total = total;
				e.value = currentCount;
				
				onProgressChanged(e);
			}else if(localName.equals("dataset")) {
				
			}else{
				// Every end tag other than data and dataset is stored in the current item's raw
				// under its local name, holding the text since the last start tag.
				currentItem.raw.put(localName, buffer.toString());
			}
			
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			
			buffer.append(ch, start, length);

		}
		
		/**
		 * createXmlHandler implements this to forward progress to the service's callback.
		 */
		protected abstract void onProgressChanged(Progress e);
		
	}
	
	/**
	 * total comes from the dataset attribute. realCount is the counted <data> elements for network
	 * parses but a copy of total for cache loads. err stays null on success.
	 */
	public class Result{
		public int total;
		public int realCount;
		public Exception err = null;	
	}
	
}
