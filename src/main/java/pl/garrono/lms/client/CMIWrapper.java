/*
 * Client for an LMS that speaks the AICC HACP protocol over HTTP. It fetches the learner's AICC
 * data with a getparam request and keeps it as an in-memory AICCIni. Callers read and change that
 * data's sections, then post it back with putparam or end the session with exitau. Everything goes
 * through lastAICCdata: getAICC_data fills it from the server only while it is still null, so any
 * setter that first creates an empty AICCIni stops that fetch. Each request passes through
 * sendRequest, which offers it to an optional RequestPlugin and then posts it directly or hands it
 * to a SyncLoader.
 */
package pl.garrono.lms.client;

import ds.util.EncodeBytesInChars;
import ds.util.EncodeBytesInChars2;
import ds.util.String2ASCII;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import pl.garrono.lms.client.aicc.AICCBlockSection;
import pl.garrono.lms.client.aicc.AICCIni;
import pl.garrono.lms.client.aicc.AICCPairsSection;
import pl.garrono.lms.client.noa.NOARuntimeAPI;
import pl.garrono.lms.client.noa.NOActivity;
import pl.garrono.lms.common.HttpCodeException;

// CMI - Computer Managed Instruction
// AICC - Aviation Industry CBT Committee
// CBT - Computer based training
// HACP - HTTP Applet Communication Protocol
// LMS - Learning Management System
public class CMIWrapper implements RuntimeAPI, NOARuntimeAPI, PlugableClient{

	/**
	 * Character set used both to write the POST body and to read the LMS reply in oldSendRequest;
	 * "8859_1" is Java's name for ISO-8859-1.
	 */
	static final String DEFAULT_ENCODING="8859_1";
	/**
	 * Section holding the non-LMS activity list as id.N, location.N, title.N, text.N and time.N
	 * entries; getIncomingNOA reads it and defineNOA writes it.
	 */
	static final String NOA_SECTION_NAME="x_noactivities";
	public CMIWrapper(URL CMIServer, String sessionID, String pwd){
		this(CMIServer, sessionID, pwd, null);
	}//CMIWrapper - ctor.
	
	/**
	 * With a null loader, sendRequest posts over a direct URL connection; with a loader, each
	 * request runs as an AICCLoad through it.
	 */
	public CMIWrapper(URL CMIServer, String sessionID, String pwd, SyncLoader loader){
		this.CMIsrv = CMIServer;
		this.sessionID = sessionID;
		this.password = pwd;
		this.syncLoad = loader;
		System.out.println("Created CMI client on: "+CMIsrv + " - 1.1a");
	}//CMIWrapper - ctor.
	
	public void initFailed(){
		//do nothing
	}
	
	/**
	 * The plugin sees every request first in both send paths and can answer it itself by returning
	 * true from handleRequest.
	 */
	public void setRequestPlugin(RequestPlugin plugin){
		this.requestPlugin = plugin;
	}
	
	/**
	 * Creating an empty AICCIni here means getAICC_data will no longer fetch from the LMS.
	 * Activities are keyed by id, so adding one with an existing id replaces it; they are only
	 * written out by defineNOA.
	 */
	public void addNOActivity(NOActivity noa) throws IOException{
		if(lastAICCdata == null) lastAICCdata = new AICCIni();
		noas.put(noa.getId(), noa);
	}//addNOActivity

	public void removeNOActivity(String noaid) throws IOException{
		if(lastAICCdata == null) lastAICCdata = new AICCIni();
		noas.remove(noaid);
	}//removeNOActivity
	
	/**
	 * Four ydp.* names return computed strings. Any other name is split at its first dot into
	 * section and key, e.g. "core.lesson_status" gives section "core" and key "lesson_status", and
	 * a name with no dot or a leading dot yields null. Unlike the two-argument form, this may
	 * trigger the getparam request.
	 */
	public String getProperty(String name) throws IOException{
		if(name.equals("ydp.commit.string")) return getCommitString();
		if(name.equals("ydp.exit.string")) return getExitString();
		if(name.equals("ydp.hacp.url")) return CMIsrv.toExternalForm();
		if(name.equals("ydp.hacp.incoming")) return incoming_AICCdataString;
		int pix = name.indexOf('.');
		if(pix<1){
			return null;
		}
		String vsection = name.substring(0,pix);
		String vname = name.substring(pix+1);
		AICCIni aicc_data = getAICC_data();
		AICCPairsSection s=aicc_data.getPairs(vsection);
		return s==null? null:s.getValue(vname);
	}//getProperty
	
	/**
	 * Works only on the cached data and never contacts the LMS; a missing section is created on
	 * demand.
	 */
	public void setProperty(String section, String name, String value){
		if(lastAICCdata == null) lastAICCdata = new AICCIni();
		AICCPairsSection pairs = lastAICCdata.getPairs(section);
		if(pairs == null){
			pairs = new AICCPairsSection(section);
			lastAICCdata.setSection(pairs);
		}
		pairs.setValue(name, value);
	}//setProperty
	
	/**
	 * Returns null both when nothing is cached yet and when the section or key is absent; it never
	 * fetches.
	 */
	public String getProperty(String section, String name){
		if(lastAICCdata == null) return null;
		AICCPairsSection pairs = lastAICCdata.getPairs(section);
		if (pairs == null) return null;
		return pairs.getValue(name);
	}//getProperty
	
	/**
	 * Fetches the AICC data from the LMS on first use. Passing null bytes to ByteArrayInputStream
	 * would throw, but getAICC_data never returns null, so an empty block gives an empty stream.
	 */
	public synchronized InputStream getState() throws InvocationTargetException,IOException{
		AICCIni aicc_data = getAICC_data();
		byte[] bytes = null;
		if(aicc_data!=null) bytes = aicc_data2state(aicc_data);
		return new ByteArrayInputStream(bytes);
	}//getState
	
	/**
	 * Entries are read by consecutive index from 0, and reading stops at the first missing or
	 * empty id, so with id.0 and id.2 only the first is returned. Text is stored ASCII-escaped and
	 * is decoded here.
	 */
	public synchronized NOActivity[] getIncomingNOA() throws IOException {
		AICCIni aicc_data = getAICC_data();
		Vector activities = new Vector();
		if (aicc_data != null) {
			AICCPairsSection noa_section = (AICCPairsSection)aicc_data.getSection(NOA_SECTION_NAME);
			if (noa_section != null) {
				for(int i = 0;;i++) {
					String id = noa_section.getValue("id."+i);
					if (id == null || id.length() == 0) break;
					String location = noa_section.getValue("location."+i);
					String title = noa_section.getValue("title."+i);
					String text = noa_section.getValue("text."+i);
					if (text != null) {
						text = String2ASCII.ascii2string(text);
					}
					String modification = noa_section.getValue("time."+i);
					NOActivity nActivity = new NOActivity(id, location, title, text);
					nActivity.setModificationDate(modification);
					activities.addElement(nActivity);
				}
			}
		}
		NOActivity[] res = new NOActivity[activities.size()];
		for(int i = 0; i<res.length; i++) {
			res[i] = (NOActivity)activities.elementAt(i);
		}
		return res;
		
	}//getIncomingNOA
	
	/**
	 * Requires lastAICCdata to be non-null, so some getter or setter must run first. The bytes are
	 * encoded to text and cut into lines of at most 253 characters, e.g. 600 characters become
	 * lines of 253, 253 and 94; aicc_data2state joins them back.
	 */
	public void setState(byte[] state) throws IOException {
		AICCBlockSection core_lesson = new AICCBlockSection("Core_Lesson");
		lastAICCdata.setSection(core_lesson);
		String conv = EncodeBytesInChars2.encode(state);
		char[] buffer = new char[253];
		StringReader sr = new StringReader(conv);
		int readed;
		while((readed=sr.read(buffer))>-1){
			String lne = new String(buffer, 0, readed);
			core_lesson.addLines(lne);
		}
	}//setState
	
	public void setScore(String score){
		setProperty("Core", "Score", score);
	}//setScore

	
	/**
	 * time is in seconds and is stored as Core.Time in HH:MM:SS form.
	 */
	public void setSessionTime(long time){
		String stime = timeString(time);
		System.out.println("time is: "+time+"("+stime+")");
		setProperty("Core","Time",stime);
	}//setSessionTime
	
	/**
	 * Builds a form-encoded query: command, version and session_id first in that order, then every
	 * other key except aicc_data in Hashtable order, then the data last under the name AICC_data.
	 * For example command=putparam, version=2.0, session_id=S, au_password=p and aicc_data=X give
	 * command=putparam&version=2.0&session_id=S&au_password=p&AICC_data=X. Values use URLEncoder's
	 * single-argument form, which encodes with the platform default charset.
	 */
	public String getParamsString(Hashtable parameters){
		System.out.println("ordered param string");
		StringWriter osw = new StringWriter();
		String glue = "";
		Vector ordered = new Vector();
		ordered.addElement("command");
		ordered.addElement("version");
		ordered.addElement("session_id");
		for (int i = 0; i < ordered.size();i++){
			String key = (String) ordered.elementAt(i);
			String str = (String)parameters.get(key);
			if (str!=null){
				osw.write(glue+key+"="+URLEncoder.encode(str));
				glue="&";
			}
		}
		// now other vars:
		ordered.addElement("aicc_data");
		Enumeration keys = parameters.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			if (ordered.indexOf(key)==-1)
			{
				String val = parameters.get(key).toString();
				String output = glue+key+"="+URLEncoder.encode(val);
				osw.write(output);
				glue="&";
			}
		}
		// now aicc_data 
		Object tout_aicc_data = parameters.get("aicc_data");
		String out_aicc_data = null;
		if (tout_aicc_data!=null) out_aicc_data = tout_aicc_data.toString();
		if(out_aicc_data!=null){
			String output = glue+"AICC_data="+URLEncoder.encode(out_aicc_data);
			osw.write(output);
		}
		try{osw.close();}catch(Exception e)
		{e.printStackTrace();}
		return osw.getBuffer().toString();
	}
	
	public String getCommitString(){
		Hashtable inParams = new Hashtable();
		inParams.put("command", "putparam");
		inParams.put("version", "2.0");
		inParams.put("session_id", sessionID);
		if(password!=null) inParams.put("au_password", password);
		// These setProperty calls, or defineNOA, also make sure lastAICCdata is non-null before
		// write below.
		if(getProperty("Core","Lesson_Location")==null) setProperty("Core", "Lesson_Location", "0");
		if(getProperty("Core","Lesson_Status")==null) setProperty("Core", "Lesson_Status", "I");
		defineNOA();
		try{
			StringWriter writer = new StringWriter();
			lastAICCdata.write(writer);
			writer.flush();
			inParams.put("aicc_data", writer.getBuffer());
		}catch(IOException x){
			x.printStackTrace();
			return null;
		}
		return getParamsString(inParams);
	}
	
	/**
	 * aicc_data is an empty string rather than null, so the result still ends with an empty
	 * AICC_data= field.
	 */
	public String getExitString(){
		Hashtable inParams = new Hashtable();
		inParams.put("command", "exitau");
		inParams.put("version", "2.0");
		inParams.put("session_id", sessionID);
		if(password!=null) inParams.put("au_password", password);
		inParams.put("aicc_data", "");
		return getParamsString(inParams);
	}
	
	/**
	 * Serializes the full cached data and posts it. The reply must hold an error key equal to "0";
	 * otherwise an IOException carries the code and error_text.
	 */
	public void commit() throws IOException{
		/*
		Command=PutParam&Version=2.0&Session_ID=1234567890&AU_password=abc&
		Junk=WillNotBeIncludedInPostedData&
		AICC_Data=[CORE]CLASS=AAA BBBB CCC [Core_Vendor]1234 abcd efgh 
		
		Or, the request can be done in a form:
		
			<INPUT TYPE=HIDDEN NAME="command" VALUE="PutParam">
			<INPUT TYPE=HIDDEN NAME="version" VALUE="2.0">
			<INPUT TYPE=HIDDEN NAME="session_id" VALUE="1234567890">
			<INPUT TYPE=HIDDEN NAME="AU_password" VALUE="abc">
			<TEXTAREA NAME="aicc_data" COLS="50" ROWS="5"></TEXTAREA>

		
		*/
		Hashtable inParams = new Hashtable();
		inParams.put("command", "putparam");
		inParams.put("version", "2.0");
		inParams.put("session_id", sessionID);
		if(password!=null) inParams.put("au_password", password);
		if(getProperty("Core","Lesson_Location")==null) setProperty("Core", "Lesson_Location", "0");
		if(getProperty("Core","Lesson_Status")==null) setProperty("Core", "Lesson_Status", "I");
		defineNOA();
		StringWriter writer = new StringWriter();
		lastAICCdata.write(writer);
		writer.flush();
		inParams.put("aicc_data", writer.getBuffer());
		Hashtable response = sendRequest(inParams);
		if(response.get("error")==null) throw new IOException("Invalid response, no error description");
		if(!response.get("error").equals("0"))
			throw new IOException("AICC/CMI error: "+response.get("error")+", message: "+response.get("error_text"));
	}//commit

	/**
	 * Ends the session on the LMS with empty data, using the same error-key check as commit.
	 */
	public void exit() throws IOException, InvocationTargetException {
		Hashtable inParams = new Hashtable();
		inParams.put("command", "exitau");
		inParams.put("version", "2.0");
		inParams.put("session_id", sessionID);
		if(password!=null) inParams.put("au_password", password);
		inParams.put("aicc_data", "");
		Hashtable response = sendRequest(inParams);
		if(response.get("error")==null) throw new IOException("Invalid response, no error description");
		if(!response.get("error").equals("0"))
			throw new IOException("AICC/CMI error: "+response.get("error")+", message: "+response.get("error_text"));
	}//exit
	
	/**
	 * Chooses the transport: a direct connection when no SyncLoader was given, otherwise the
	 * loader.
	 */
	Hashtable sendRequest(Hashtable parameters) throws IOException{
		if(syncLoad==null) return oldSendRequest(parameters);
		else return newSendRequest(parameters);
	}
		
	Hashtable oldSendRequest(Hashtable parameters) throws IOException{
		Hashtable xResponse = new Hashtable();
		// If the plugin handles the request, whatever it put in xResponse is the reply and no
		// connection is opened. If it declines, any entries it added still seed the parsed reply
		// below.
		if(requestPlugin!=null) if(requestPlugin.handleRequest(parameters, xResponse)) return xResponse;
		
		URLConnection conn = CMIsrv.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		// Request properties and the method must be set before connect(), because URLConnection
		// rejects them afterwards.
		conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
		HttpURLConnection hconn = null;
		if(conn instanceof HttpURLConnection){
			hconn = (HttpURLConnection)conn; 
			hconn.setRequestMethod("POST");
		}
		conn.connect();
		System.out.println("Sending to LMS");
		try{
			OutputStream os = conn.getOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(os, DEFAULT_ENCODING);
			String glue = "";
			Enumeration keys = parameters.keys();
			while(keys.hasMoreElements()){
				String key = keys.nextElement().toString();
				// aicc_data is held back so it is written after all other fields, under its
				// lowercase name.
				if(!key.equals("aicc_data")) {
					String val = parameters.get(key).toString();
					String output = glue+key+"="+URLEncoder.encode(val);
					osw.write(output);
					glue="&";
				}
			}
			Object tout_aicc_data = parameters.get("aicc_data");
			String out_aicc_data = null;
			if (tout_aicc_data!=null) out_aicc_data = tout_aicc_data.toString();
			if(out_aicc_data!=null){
				System.out.println("Sending aicc: "+out_aicc_data.length());
				String output = glue+"aicc_data="+URLEncoder.encode(out_aicc_data);
				osw.write(output);
			}
			osw.close();
			if(hconn!=null){
				// Any status other than 200 fails the request before the body is read.
				int rcode = hconn.getResponseCode();
				if(rcode != HttpURLConnection.HTTP_OK)
					throw new HttpCodeException(rcode, hconn.getResponseMessage());
			}
			InputStream data = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(data, DEFAULT_ENCODING));
			StringBuffer aicc_data = null;
			String line = null;
			/*
			xResponse - response buffer, also filled by the request plugin
			conn - object for connection to LMS server
			hconn - object for connection to LMS server (HTTP)
			data - msg from LMS
			*/
			Hashtable response = xResponse;
			// Reads key=value lines, lowercasing the keys, until one whose key is aicc_data. That
			// value and all the rest of the body, line breaks included, form the aicc_data entry.
			// E.g. lines Error=0, Error_Text=OK, aicc_data=[Core], Score=5 give error=0,
			// error_text=OK and aicc_data "[Core]\nScore=5" plus whatever follows.
			do{
				line = reader.readLine();
				if(line!=null){
					StringPair pair = parseParam(line);
					if(pair.key.equalsIgnoreCase("aicc_data")) aicc_data = new StringBuffer(pair.value+"\n");
					else response.put(pair.key.toLowerCase(), pair.value);
				}
			} while(aicc_data==null && line!=null);
			if(aicc_data!=null){
				char[] buf = new char[4096];
				int l;
				while( (l=reader.read(buf)) >-1) aicc_data.append(buf,0,l);
				response.put("aicc_data", aicc_data.toString());
			}
			return response;
		}finally{
		// Disconnects on success and failure alike; non-HTTP connections are left as they are.
		if(hconn!=null) hconn.disconnect();
		}
	}
	
	/**
	 * Plugin entries are merged only for keys the loader's reply lacks, so the LMS reply wins on
	 * conflicts.
	 */
	Hashtable newSendRequest(Hashtable parameters) throws IOException{
		Hashtable xResponse = new Hashtable();
		if(requestPlugin!=null) if(requestPlugin.handleRequest(parameters, xResponse)) return xResponse;
		
		AICCLoad load = new AICCLoad(CMIsrv, parameters);
		syncLoad.load(load);
		// An unsuccessful load becomes an IOException carrying the loader's result text.
		if(!load.succeeded()) throw new IOException(load.getResulString());
		Hashtable res = load.getResponse();
		if(res==null) throw new IOException("Invalid response");
		Enumeration e = xResponse.keys();
		while(e.hasMoreElements()){
			Object key = e.nextElement();
			if( res.get(key)==null ) res.put(key, xResponse.get(key));
		}
		
		return res;
	}
	
	/**
	 * Splits at the first '=' and trims both sides, so "Error = 0" gives (Error, 0) and "a=b=c"
	 * gives (a, b=c). A line with no '=' or one starting with '=' gives an empty key and value.
	 */
	static StringPair parseParam(String line) throws IOException{
		int div = line.indexOf("=");
		if(div<=0) return new StringPair("", "");
		String key = line.substring(0, div);
		String val = line.substring(div+1);
		return new StringPair(key.trim(), val.trim());
	}//parseParam
	
	/**
	 * Joins the core_lesson lines and picks the decoder by content: text with no '+' and no '/'
	 * goes to EncodeBytesInChars2, and text containing either goes to EncodeBytesInChars. A
	 * missing block or empty text gives an empty array, never null.
	 */
	byte[] aicc_data2state(AICCIni aicc_data) throws IOException{
		StringBuffer buffer = new StringBuffer();
		AICCBlockSection block = aicc_data.getBlock("core_lesson");
		if(block!=null) for(Enumeration i = block.getLines(); i.hasMoreElements(); ) buffer.append(i.nextElement().toString());
		byte[] data = null;
		if(buffer.length()>0){
			String sbuffer = buffer.toString();
			if(sbuffer.indexOf('+')<0 && sbuffer.indexOf('/')<0)
				data=EncodeBytesInChars2.decode(sbuffer);
			else
				data=EncodeBytesInChars.decode(sbuffer);
		}
		return data==null? new byte[0] : data;
	}
	
	/**
	 * Sends getparam only while lastAICCdata is null and caches the result, so later calls reuse
	 * it. The raw text is kept for the ydp.hacp.incoming property. If any setter created an empty
	 * AICCIni first, this request is never sent.
	 */
	synchronized AICCIni getAICC_data() throws IOException{
		if(lastAICCdata==null){
			Hashtable inParams = new Hashtable();
			inParams.put("command", "getparam");
			inParams.put("version", "2.0");
			inParams.put("session_id", sessionID );
			if(password!=null) inParams.put("au_password", password );
			inParams.put("aicc_data", "");
			Hashtable response = sendRequest(inParams);
			if(response.get("error")==null) throw new IOException("Invalid response, no error description");
			if(!response.get("error").equals("0"))
				throw new IOException("AICC/CMI error: "+response.get("error")+", message: "+response.get("error_text"));
			String data = response.get("aicc_data").toString();
			System.out.println("Readed AICC data: "+data.length());
			incoming_AICCdataString = data;
			lastAICCdata = new AICCIni();
			lastAICCdata.read(new BufferedReader(new StringReader(data)));
		}
		return lastAICCdata;
	}//getAICC_data
	
	/**
	 * Writes the list only when core.lms_vendor contains LEO. It then replaces x_noactivities with
	 * a fresh section listing every registered activity under indexes 0, 1, 2 and so on, in
	 * Hashtable order. In the content, newlines, carriage returns and tabs become spaces, and the
	 * text is ASCII-escaped so each value stays on one line.
	 */
	public void defineNOA(){
		if(lastAICCdata==null) lastAICCdata = new AICCIni();
		String vendor = getProperty("core", "lms_vendor");
		if(vendor!=null && vendor.indexOf("LEO")!=-1){
			// environment is for LEO...
			AICCPairsSection xnoas = new AICCPairsSection(NOA_SECTION_NAME);
			lastAICCdata.setSection(xnoas);
			/*
			PREFIX=[x_noactivities]
				id.0=NOA1
				location.0=http://www.yahoo.com
				title.0=This is test NOA
				text.0=On this NOA some text was entered        
				id.1=NOA2
				location.1=http://www.google.com
				path.1=CMS.HACCA.NOA
				title.1=Example of long contents
				text.1=this is test plain text goes here\t on many lines with different      structures, ...,      such as html(PRE with line breaks) or hyperlinks &lt;LI&gt;
				time.1=0:00:00
			*/

			int i=0;
			for(Enumeration inoa = noas.elements(); inoa.hasMoreElements();){
				NOActivity noa = (NOActivity)inoa.nextElement();
				xnoas.setValue("id."+i,noa.getId());
				if(noa.getLocation()!=null) xnoas.setValue("location."+i, noa.getLocation());
				if(noa.getTitle()!=null) xnoas.setValue("title."+i, noa.getTitle());
				if(noa.getContent()!=null) {
					String content = noa.getContent().replace('\n',' ');
					content = content.replace('\r',' ');
					content = content.replace('\t',' ');
					xnoas.setValue("text."+i, String2ASCII.string2ascii(content));
				}
				i++;
			}
		}
	}
	
	/**
	 * Splits seconds into hours, minutes and seconds, each padded to two digits: 3725 gives 1, 2
	 * and 5, i.e. 01:02:05. Hours above 99 keep all their digits.
	 */
	static String timeString(long time){
		long th = time / 3600;
		long tm = (time - th*3600)/60;
		long ts = time - (th*3600+tm*60);
		return td.format(th)+":"+td.format(tm)+":"+td.format(ts); 
	}
	
	/**
	 * Activities registered by addNOActivity, keyed by id.
	 */
	Hashtable noas = new Hashtable();
	/**
	 * Raw aicc_data text from the getparam reply.
	 */
	String incoming_AICCdataString;
	/**
	 * Shared AICC data cache; null means nothing has been fetched or set yet.
	 */
	AICCIni lastAICCdata;
	
	String sessionID;
	String password;
	URL CMIsrv;
	static final String CRLF = new String( new char[] {'\r', '\n'});
	/**
	 * Shared formatter giving at least two digits per time field.
	 */
	static DecimalFormat td = new DecimalFormat("##00");
	
	RequestPlugin requestPlugin;

	/**
	 * When null, sendRequest uses oldSendRequest.
	 */
	SyncLoader syncLoad;
}
