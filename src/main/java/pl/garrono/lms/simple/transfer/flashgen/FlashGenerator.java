/*
 * Builds a customised SWF from the template.swf resource and the replace.cfg script, both read
 * once by the constructor. The constructor cuts the template into ordered pieces with "insert"
 * actions between them. build writes those pieces, putting UTF-8 bytes of the path, state and
 * token strings at each insert, then runs "intReplace" and "txtReplace" patches over the joined
 * bytes. Patch offsets and values are sums of literals and named lengths, so they can track the
 * grown data.
 */
package pl.garrono.lms.simple.transfer.flashgen;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

public class FlashGenerator {

	

	/**
	 * Copies the stream to its end into a new array in 1 KB reads; the caller keeps the stream and
	 * closes it.
	 */
	public static byte[] readStream(java.io.InputStream is) throws java.io.IOException {
		java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int readed;
		while ((readed = is.read(buffer)) >= 0) {
			baos.write(buffer,0,readed);
		}
		return baos.toByteArray();
	}
	
	public FlashGenerator() throws java.io.IOException {
		java.io.InputStream is = this.getClass().getResourceAsStream("replace.cfg");
		java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(is));
		String l;
		Vector tempInserts = new Vector();
		
		while ((l = r.readLine()) != null) {
			l = l.trim();
			
			// Each line must hold an action word and its comma-separated parameters, split on
			// spaces, so a blank line makes nextToken throw; unrecognised actions are ignored.
			java.util.StringTokenizer ms = new java.util.StringTokenizer(l," ");
			String action = ms.nextToken();
			String params = ms.nextToken();
			if ( action.equals("insert") ) {
				tempInserts.addElement(new ActionInsert(params));
			} else if ( action.equals("intReplace")) {
				manipulators.addElement(new IntReplace(params));
			} else if ( action.equals("txtReplace")) {
				manipulators.addElement(new TxtReplace(params));
			}
		}
		r.close();
		
		java.net.URL templateURL = this.getClass().getResource("template.swf");
		java.net.URLConnection connectionURL = templateURL.openConnection();
		is = connectionURL.getInputStream();
		byte[] buffer = readStream(is);
		is.close();
		int ix = 0;
	
		// Insert offsets are template positions and must be listed in ascending order, since the
		// template bytes up to each offset are emitted as a piece before the insert. A 10-byte
		// template with inserts at 4 and 4 yields template[0..4), both inserts, then
		// template[4..10) from the tail step below.
		while (!tempInserts.isEmpty()) {
			InsertAction ins = (InsertAction)tempInserts.firstElement();
			if (ix < ins.getOffset()) { //insert buffer
				inserts.addElement(new BufferInsert(ix,buffer, ix, ins.getOffset() - ix)); 
				ix = ins.getOffset(); 
			} else {
				inserts.addElement(ins); 
				tempInserts.removeElementAt(0);
			}
		}
		if (ix < buffer.length) { //insert buffer
			inserts.addElement(new BufferInsert(ix,buffer, ix, buffer.length - ix)); 
		}			
	
	}

	/**
	 * Null arguments count as empty strings. The *_len entries are UTF-8 byte counts, so a
	 * character that encodes to two bytes adds 2.
	 */
	public byte[] build(String path,String state,String token) {
		if (path == null) path = "";
		if (state == null) state = "";
		if (token == null) token = "";
		java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
		ReplaceContext ctx = new ReplaceContext();
		
		ctx.setAsUTF8("state_str", state);
		ctx.setAsUTF8("path_str", path);
		ctx.setAsUTF8("token_str", token);
		ctx.set("state_len", ctx.getData("state_str").length);
		ctx.set("path_len", ctx.getData("path_str").length);
		ctx.set("token_len", ctx.getData("token_str").length);
		Enumeration ins = inserts.elements();
		while (ins.hasMoreElements()) {
			InsertAction ia = (InsertAction)ins.nextElement();
			try {
				ia.insert(baos,ctx);
			} catch (java.io.IOException x) {
				
			}			
		}
		// Patches run on the finished array, so their offsets are positions in the output, not in
		// the template.
		ctx.buffer = baos.toByteArray();
		ins = manipulators.elements();
		while (ins.hasMoreElements()) {
			ModifyAction ia = (ModifyAction)ins.nextElement();
			ia.modify(ctx);
			
		}
		
		return ctx.buffer;
	}
	
	/**
	 * Writes an integer low byte first over wordLength bytes. With params
	 * "100+path_len,state_len+5,2", a 2-byte path and a 3-byte state, it stores 8 at 102 and 0 at
	 * 103.
	 */
	class IntReplace implements ModifyAction {
		Vals offsetSpec;
		Vals valueSpec;
		int wordLength;
		
		IntReplace(String paramSpec) {
			java.util.StringTokenizer ps = new java.util.StringTokenizer(paramSpec,",");
			offsetSpec = makeSpec(ps.nextToken());
			valueSpec = makeSpec(ps.nextToken());
			wordLength = Integer.parseInt(ps.nextToken());
		}
		
		public void modify(ReplaceContext ctx) {
			int offset = offsetSpec.get(ctx);
			int val = valueSpec.get(ctx);
			for (int i = 0; i < wordLength; i++) {
				ctx.buffer[offset + i] = (byte) (val & 0xff);
				val = val >> 8;
			}
		}
	}
	
	/**
	 * Params "offset,name": copies the named byte array over the output from the offset,
	 * overwriting bytes rather than inserting them.
	 */
	class TxtReplace implements ModifyAction {
		Vals offsetSpec;
		String valueSpec;
				
		TxtReplace(String paramSpec) {
			java.util.StringTokenizer ps = new java.util.StringTokenizer(paramSpec,",");
			offsetSpec = makeSpec(ps.nextToken());
			valueSpec = ps.nextToken();
		}
		
		public void modify(ReplaceContext ctx) {
			int offset = offsetSpec.get(ctx);
			byte[] val = ctx.getData(valueSpec);
			for (int i = 0; i < val.length; i++) {
				ctx.buffer[offset + i] = val[i];
			}
		}
	}

	
	static class BufferInsert implements InsertAction {
		BufferInsert(int offset, byte[] buffer, int boffset, int blength) {
			this.offset = offset;
			this.buffer = new byte[blength];
			System.arraycopy(buffer,boffset,this.buffer,0,blength);
		}
		public void insert(java.io.OutputStream os,ReplaceContext ctx) throws java.io.IOException {
			os.write(buffer);
		}
		
		public int getOffset() {
			return offset;
		}
		
		byte[] buffer;
		int offset;
	}
	
	/**
	 * Params "offset,name": offset is a template position, and name is looked up in the build
	 * context when the insert is written.
	 */
	static class ActionInsert implements InsertAction {
		ActionInsert(String paramsSpec) {
			java.util.StringTokenizer ps = new java.util.StringTokenizer(paramsSpec,",");
			offset = Integer.parseInt(ps.nextToken());
			textSpec = ps.nextToken();
		}
		public void insert(java.io.OutputStream os,ReplaceContext ctx) throws java.io.IOException {
			os.write(ctx.getData(textSpec));
		}
		
		public int getOffset() {
			return offset;
		}
		
		int offset;
		String textSpec;
	}

	/**
	 * Splits the spec on "+"; a term that parses as an int is a constant, and any other term is a
	 * context name read each time the sum is taken. "12+path_len" with a 5-byte path gives 17.
	 */
	static Vals makeSpec(String spec) {
		java.util.StringTokenizer st = new java.util.StringTokenizer(spec,"+");
		IVal[] vals = new IVal [st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			String v = st.nextToken();
			try {
				vals[i] = new DirectVal(Integer.parseInt(v));
			} catch (NumberFormatException x) {
				vals[i] = new RefVal(v);
			}
			i++;
		}
		return new Vals(vals);
	}
	
	static class Vals {
		IVal[] vals;
		Vals(IVal[] vals) {
			this.vals = vals;
		}
		
		public int get(ReplaceContext ctx) {
			int val = 0;
			for (int i = 0; i < vals.length; i++) {
				val += vals[i].get(ctx);
			}
			return val;
		}
		
	}
	
	static class DirectVal implements IVal {
		int val;
		DirectVal(int v) {
			val = v;
		}
		
		public int get(ReplaceContext ctx) {
			return val;
		}
	}
	
	static class RefVal implements IVal {
		String name;
		RefVal(String n) {
			name = n;
		}
		public int get(ReplaceContext ctx) {
			return ctx.getInteger(name);
		}
	}
	
	/**
	 * Per-build store of named byte arrays and integers, plus the output buffer the patches edit;
	 * getInteger on an unset name throws, and getData returns null.
	 */
	class ReplaceContext {
		public void set(String name, int val) {
			values.put(name, new Integer(val));
		}

		public void setAsUTF8(String name, String txt) {
			try {
				set(name, txt.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException x) {
				throw new Error(x.getMessage());
			}
		}

		public void set(String name, byte[] val) {
			values.put(name, val);
		}

		public int getInteger(String name) {
			return ((Integer) values.get(name)).intValue();
		}

		public byte[] getData(String name) {
			return (byte[])values.get(name);
		}
		
		private java.util.Hashtable values = new java.util.Hashtable();
		public byte[] buffer;		
	}	

	interface InsertAction {
		public int getOffset();
		public void insert(java.io.OutputStream os,ReplaceContext ctx) throws java.io.IOException;
	}
	
	interface IVal {
		public int get(ReplaceContext ctx);
	}	
	
	interface ModifyAction {
		public void modify(ReplaceContext ctx);
	}	
	
	Vector inserts= new Vector();
	Vector manipulators = new Vector();
}
