/*
 * Runs a reader thread that rebuilds framed packets from a stream connection and passes each one
 * to a parser chosen by its type byte. Each parser decodes the body into model objects and reports
 * them through CallbackThread.notifyCallback under a ProtocolConstants key. run() moves through
 * three states held in received and totalLength: read a 15-byte header giving the whole body
 * length, read the first segment, then, for bodies over 1009 bytes, read further header-prefixed
 * segments until the frame is full. A full frame goes to dispatch, which strips the header and
 * switches on byte 2. Stream errors clear ServerConnection's loggedIn flag and the loop retries
 * after two seconds until halt() is called.
 */
package obrano.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.StreamConnection;

import obrano.codec.CallbackThread;
import obrano.codec.Codec;

public class PacketReader extends CallbackThread{
	DataInputStream input = null;
	/**
	 * The frame being assembled: one header copy plus the body segments; null between frames.
	 */
	byte[] buffer = null;

	/**
	 * Header size plus the body length announced in the first header; received is compared against
	 * it.
	 */
	int frameSize = 0;
	int bodySize = 0;
	/**
	 * Bytes already placed in buffer; 0 means the next pass reads a new header, and exactly
	 * HEADER_SIZE means the first segment comes next.
	 */
	int received = 0;
	/**
	 * Volatile so a halt() from another thread is seen; the loop checks it only between passes,
	 * after any blocking read has returned.
	 */
	volatile boolean running = true;
	int retryCount = 0;

	public void halt() {
		this.running = false;
	}

	/**
	 * If the input stream cannot be opened, running starts false and run() exits without reading.
	 */
	public PacketReader(StreamConnection socket) {
		try {
			this.input = socket.openDataInputStream();
		} catch (Exception e) {
			e.printStackTrace();
			this.running = false;
		}
	}

	/**
	 * bodyLength is the current segment's length from header offset 0; totalLength set to 1 marks
	 * a multi-segment frame; timeout counts while a frame is in progress.
	 */
	public void run(){
		byte[] header = new byte[ProtocolConstants.HEADER_SIZE];
		int bodyLength = 0;
		int totalLength = 0;
		int chunk = 0;
		int timeout = 0;
		int idleLimit = 5000;
		int timeoutFlag = 0;
		int headerParsed = 0;

		while(running){
			try {
				// The counter adds 10 per loop pass, not per real millisecond, so 501 passes with
				// a frame in progress exceed idleLimit; the partial frame is then dropped and an
				// error is reported.
				if(headerParsed!=0 && timeoutFlag ==0){
					timeout += 10;
					if (timeout > idleLimit){
						handleTimeout(header[2]);
						received = 0;
						frameSize = 0;
						bodySize = 0;
						totalLength = 0;
						timeoutFlag = 1;
						headerParsed = 0;
						timeout = 0;
						continue;
					}
				}

				if (received == 0){
					int nRead;
					do{
						// read may return fewer bytes than asked, so the loop repeats until the
						// header is complete; a negative count means the peer closed.
						nRead = input.read(header, received, ProtocolConstants.HEADER_SIZE - received);
						if(nRead < 0){
							throw new IOException("Socket is closed by peer");
						}
						received += nRead;
					}while (received < ProtocolConstants.HEADER_SIZE);

					// Header bytes 7..10 carry the full body length across all segments; rejecting
					// values above Integer.MAX_VALUE - 15 keeps frameSize from overflowing.
					int bodyLen= Codec.readInt(header, 7);
					if(bodyLen < 0 || bodyLen > Integer.MAX_VALUE - ProtocolConstants.HEADER_SIZE){
						received = 0;
						throw new IOException("Invalid packet length");
					}
					bodySize = bodyLen;
					frameSize = bodyLen+ProtocolConstants.HEADER_SIZE;
					// Example: bodyLen 2000 gives a 2015-byte buffer with the header copied to its
					// front.
					buffer = new byte[frameSize];
					System.arraycopy(header, 0, buffer, 0, header.length);
					// A zero body length already meets received >= frameSize below, so such a
					// frame is dispatched in this same pass.
					headerParsed = 1;
					timeoutFlag = 0;
					timeout = 0;
				}else if(received == ProtocolConstants.HEADER_SIZE){
					// The short at header offset 0 is this segment's length including its own
					// 15-byte header; it must be at least 15, and its body must fit in what
					// remains of the frame.
					bodyLength = Codec.readShort(header, 0);
					if(bodyLength < ProtocolConstants.HEADER_SIZE || bodyLength - ProtocolConstants.HEADER_SIZE > frameSize - received){
						received = 0;
						frameSize = 0;
						bodySize = 0;
						totalLength = 0;
						headerParsed = 0;
						buffer = null;
						throw new IOException("Invalid packet length");
					}
					byte[] body = new byte[bodyLength - ProtocolConstants.HEADER_SIZE];
					// Bodies larger than MAX_PACKET_SIZE - HEADER_SIZE (1009) arrive split, so
					// totalLength = 1 sends later passes to the continuation branch. For example,
					// a 2000-byte body arrives as a 1024-byte segment (1009 body) and then a
					// 1006-byte one (991 body), filling 15 + 1009 + 991 = 2015.
					if(bodySize > (ProtocolConstants.MAX_PACKET_SIZE - ProtocolConstants.HEADER_SIZE)){
						totalLength = 1;
					}

					int nread = 0;
					int nr;
					do {
						nr = input.read(body, nread, body.length - nread);
						if(nr < 0){
							throw new IOException("Socket is closed by peer");
						}
						nread += nr;
					} while (nread < body.length);

					System.arraycopy(body, 0, buffer, received, body.length);
					received += body.length;
				}else if(totalLength == 1){
					if(received < frameSize){
						int nread = 0;
						int nr;
						do {
							nr = input.read(header, nread, header.length - nread);
							if(nr < 0){
								throw new IOException("Socket is closed by peer");
							}
							nread += nr;
						} while (nread < header.length);

						bodyLength = Codec.readShort(header, 0);
						if(bodyLength < ProtocolConstants.HEADER_SIZE || bodyLength - ProtocolConstants.HEADER_SIZE > frameSize - received){
							received = 0;
							frameSize = 0;
							bodySize = 0;
							totalLength = 0;
							headerParsed = 0;
							buffer = null;
							throw new IOException("Invalid packet length");
						}
						byte[] body = new byte[bodyLength - ProtocolConstants.HEADER_SIZE];

						nread = 0;
						do {
							nr = input.read(body, nread, body.length - nread);
							if(nr < 0){
								throw new IOException("Socket is closed by peer");
							}
							nread += nr;
						} while (nread < body.length);

						System.arraycopy(body, 0, buffer, received, body.length);
						received += body.length;
					}
				}

				// All frame state is reset before dispatch so the next pass starts with a fresh
				// header; timeoutFlag = 1 stops the idle counter until the next header arrives.
				if(received != 0 && received >= frameSize){
					received = 0;
					frameSize = 0;
					bodySize = 0;
					totalLength = 0;
					timeoutFlag = 1;
					headerParsed = 0;
					timeout = 0;
					dispatch(buffer);
					buffer = null;
				}
			} catch (IOException e) {
				// Any stream or framing error marks the session logged out; the 2-second sleep
				// keeps a closed stream from spinning the loop.
				ServerConnection.getInstance().loggedIn = false;
				try {
					Thread.sleep(2000);
				} catch (Exception x) {
				}
			}
		}
		// Reached only after halt(); close failures, including those for a stream that never
		// opened, are ignored.
		try {
			this.input.close();
		} catch (Exception e) {
			
		}
	}

	/**
	 * Copies the body out past the 15-byte header and routes it by the type byte at header offset
	 * 2; unknown types are dropped. A parser exception reports a fixed error text under ERROR_KEY
	 * instead of ending the reader thread.
	 */
	private synchronized void dispatch(byte[] thePacket) {
		try{
			byte type = thePacket[2];
			byte[] body = new byte[thePacket.length - ProtocolConstants.HEADER_SIZE];
			System.arraycopy(thePacket, ProtocolConstants.HEADER_SIZE, body, 0, thePacket.length - ProtocolConstants.HEADER_SIZE);
			switch(type){
				case ProtocolConstants.TYPE_QUOTE:
					parseQuote(body);
					break;
				case ProtocolConstants.TYPE_LOGIN:
					parseLogin(body);
					break;
				case ProtocolConstants.TYPE_MINLINE:
					parseMinline(body);
					break;
				case ProtocolConstants.TYPE_KLINE:
					parseKline(body);
					break;
				case ProtocolConstants.TYPE_INDEX:
					parseIndex(body);
					break;
				case ProtocolConstants.TYPE_RANKING:
					parseRanking(body);
					break;

				case ProtocolConstants.TYPE_MULTI_PRICE:
					parseMultiPrice(body);
					break;
				case ProtocolConstants.TYPE_FEE:
					parseFee(body);
					break;
				case ProtocolConstants.TYPE_NCL:
					parseNcl(body);
					break;
				case ProtocolConstants.TYPE_NCG:
					parseNcg(body);
					break;
				case ProtocolConstants.TYPE_NTL:
					parseNtl(body);
					break;
				case ProtocolConstants.TYPE_NCT:
					parseNct(body);
					break;
			}
		}catch(Exception e){
			e.printStackTrace();
			notify("\u00bd\u00d3\u00ca\u00d5\u00ca\u00fd\u00be\u00dd\u00ca\u00a7\u00b0\u00dc!",ProtocolConstants.ERROR_KEY);
			
		}
	}
	/**
	 * packetType is not used; every timeout sends the same error text with no extra object.
	 */
	private void handleTimeout(byte packetType){
		notifyCallback("\u00bd\u00d3\u00ca\u00d5\u00ca\u00fd\u00be\u00dd\u00ca\u00a7\u00b0\u00dc!", null, ProtocolConstants.ERROR_KEY); //timeout..
	}
	/**
	 * Body layout: code text at offset 8 (16 bytes), then records from offset 25, each 24 bytes of
	 * six ints: time, high, low, open, close, volume; prices are divided by 10.
	 */
	private synchronized void parseKline(byte[] body) {
		String code = Codec.readUnicodeString(body, 8, 16);
		int pos = 25;
		int count = (body.length-25)/ProtocolConstants.KLINE_RECORD_SIZE;
		// An empty packet reports an error but still sends an empty list under KLINE_KEY.
		if(count == 0){
			notify("\u00ce\u00de\u00b4\u00cb\u00b9\u00c9\u00c6\u00b1\u00ca\u00fd\u00be\u00dd!",ProtocolConstants.ERROR_KEY);
		}
		int[] closePriceList = new int[count];
		int[] movingAverageList = new int[count];
		Vector list = new Vector();
		for(int i=0;i<count;i++){
			KlineBar kline = new KlineBar();	
			kline.time = Codec.readInt(body, pos);pos+=4;
			kline.high = Codec.readInt(body, pos)/10;pos+=4;
			kline.low = Codec.readInt(body, pos)/10;pos+=4;
			kline.open = Codec.readInt(body, pos)/10;pos+=4;
			kline.close = Codec.readInt(body, pos)/10;pos+=4;
			kline.volume = Codec.readInt(body, pos);pos+=4;
			list.addElement(kline);
			closePriceList[i] = kline.close;
		}
		int j=0;
		int fromIndex = 0;
		int flag = 0;
		int sum = 0;
		// average close over the current bar and up to four bars before it
		for(int i=0;i<closePriceList.length;i++){
			// Example: closes 10, 20, 30, 40, 50, 60 give averages 10, 15, 20, 25, 30 and, at i =
			// 5, (20+30+40+50+60)/5 = 40; integer division truncates.
			if(i < 5){
				j=i;
				fromIndex = 0;
			}else{
				j = 4;
				fromIndex = i-4;
			}
			for(int k = fromIndex;k<= (fromIndex+j);k++){
				sum += closePriceList[k];
			}
			movingAverageList[i] = sum/(j+1);
			sum = 0;
		}
		for(int i=0;i<list.size();i++){
			KlineBar k = (KlineBar)list.elementAt(i);
			k.movingAverage = movingAverageList[i];
		}
		// Drops up to five leading bars, whose averages cover fewer than five closes, without
		// taking the list below 24: 27 bars lose 3, 40 bars lose 5, and 24 or fewer lose none.
		// Removing from the highest index down keeps the remaining indices valid.
		if(list.size() - 24 > 5){
			flag = 5;
		}else{
			flag = list.size() - 24;
		}
		if(list.size()>24){
			for(int i=flag;i>0;i--){
				list.removeElementAt(i-1);
			}
		}
		closePriceList = null;
		movingAverageList = null;
		notify(list,ProtocolConstants.KLINE_KEY);
	}

	/**
	 * Byte 0 is the status (0x01 accepted) and bytes 1..8 are date text in the default charset. On
	 * success, listeners get FEE_OK_KEY before enabled is set true; a body too short for the date
	 * throws inside the try, and nothing is sent.
	 */
	private synchronized void parseFee(byte[] body){
		String msg="";
		try{
			byte bFEE = body[0];
			String feeDate = new String(body, 1, 8);
			if(bFEE==(byte)0x01){
				notify(feeDate,ProtocolConstants.FEE_OK_KEY);
				ServerConnection.getInstance().enabled = true;
				return;
			}else{
				ServerConnection.getInstance().enabled = false;
				notify(feeDate,ProtocolConstants.FEE_FAIL_KEY);
				return;
			}
		} catch(Exception ee) {
		}
	}
	/**
	 * Body: an int count, then 12-byte records of an 8-byte code and an int price; the map holds
	 * code to price/10 as a String, and later duplicates replace earlier ones. A decode error
	 * stops the loop, and the partial map is still sent.
	 */
	private synchronized void parseMultiPrice(byte[] body){
		System.out.println("Begin to parse multiPrice");
		Hashtable map = new Hashtable();
		try{
			int pos = 0;
			int flag = Codec.readInt(body, pos);
			pos+=4;
			for(int i=0;i<flag;i++){
				String code = new String(body, pos, 8);
				pos+=8;
				String price = String.valueOf((Codec.readInt(body, pos))/10);
				pos+=4;
				map.put(code, price);
			}
		}catch (Exception e) {
		}
		notify(map,ProtocolConstants.MULTI_PRICE_KEY);
	}

	private synchronized void parseIndex(byte[] body) {
		int pos =0;
		// Records are 60 bytes: an 8-byte name, a 16-byte code, then nine ints in the order
		// amount, volume, price, preClose, low, open, high, changeAmount, changePercent. All but
		// the first two ints are divided by 10, and trailing bytes too few for a record are
		// ignored.
		int count = body.length / 60;

		Vector index = new Vector();
		for (int i = 0; i < count; i++) {
			IndexQuote r = new IndexQuote();
			try{
				r.name = new String(body, pos, 8,"ISO8859_1");
			}catch (Exception e) {
				r.name = new String(body, pos, 8);
			}
			pos += 8;
			try{
				r.code = new String(Codec.readUnicodeString(body, pos, 16));
			}catch (Exception e) {
				r.code = "不支持";
			}
			pos += 16;

			r.amount = Codec.readInt(body, pos);
			pos += 4;
			r.volume = Codec.readInt(body, pos);
			pos += 4;
			r.price = Codec.readInt(body, pos)/10;
			pos += 4;
			r.preClose = Codec.readInt(body, pos)/10;
			pos += 4;
			r.low = Codec.readInt(body, pos)/10;
			pos += 4;
			r.open = Codec.readInt(body, pos)/10;
			pos += 4;
			r.high = Codec.readInt(body, pos)/10;
			pos += 4;

			r.changeAmount = Codec.readInt(body, pos)/10;
			pos += 4;

			r.changePercent = Codec.readInt(body, pos)/10;
			pos += 4;
			index.addElement(r);
		}
		notify(index,ProtocolConstants.INDEX_KEY);
	}

	private synchronized void parseRanking(byte[] body) {
		int pos = 12;
		// A 12-byte preamble is skipped; each 36-byte record holds an 8-byte name, a 16-byte code,
		// price/10, quantity/10 and time.
		int count = (body.length - 12) / 36;
		Vector list = new Vector();
	
		for (int i = 0; i < count; i++) {
			Quote r = new Quote();
			try{
				r.name = new String(body, pos, 8,"ISO8859_1");
			}catch (Exception e) {
				r.name = new String(body, pos, 8);
			}
			pos += 8;
			try{
				r.code = new String(Codec.readUnicodeString(body, pos, 16));
			}catch (Exception e) {
				r.code = new String(body, pos, 16);
			}
			pos += 16;
			r.price = Codec.readInt(body, pos)/10;
			pos += 4;
			r.quantity = Codec.readInt(body, pos)/10;
			pos += 4;
			r.time = Codec.readInt(body, pos);
			pos += 4;
			list.addElement(r);
		}
		notify(list,ProtocolConstants.RANKING_KEY);
	}

	private synchronized void parseMinline(byte[] body) {
		// The previous close is the int at offset 24; points start at 28 and take 12 bytes each
		// (time, price/10, volume).
		Integer preClose = new Integer(Codec.readInt(body, 24)/10);
		// With rate 1, i % rate is always 0, so every record is read; a larger rate would keep
		// every rate-th record and skip the others in 12-byte steps.
		int rate = 1;
		int pos = 28;
		int count = (body.length - 28) /12;
		// No records: an error goes out, then an empty vector still goes out under MINLINE_KEY
		// with preClose as the extra.
		if(count==0){
			notify("\u00ce\u00de\u00b4\u00cb\u00b9\u00c9\u00c6\u00b1\u00ca\u00fd\u00be\u00dd!",ProtocolConstants.ERROR_KEY);
		}
		Vector v = new Vector();
		for (int i= 0; i < count; i++) {
			if(i%rate==0){
				MinlinePoint r = new MinlinePoint();
				r.time = Codec.readInt(body, pos);
				pos += 4;
				r.price = Codec.readInt(body, pos)/10;
				pos += 4;
				r.volume = Codec.readInt(body, pos);
				pos += 4;
				// pos has already moved past the record, so dropping a zero-price point keeps
				// later records aligned.
				if ( r.price == 0)
					continue;
				v.addElement(r);
			}else{
				pos += 4;
				pos += 4;
				pos += 4;
			}

		}
		notifyWithExtra(v,preClose,ProtocolConstants.MINLINE_KEY);
	}

	private synchronized void parseQuote(byte[] body) {
		QuoteSnapshot  r = new QuoteSnapshot();
		int pos = 0;
		// 154 is exactly the layout read below: offsets 24..72 hold three buy and then three sell
		// price/volume pairs, 72 the last price plus 8 skipped bytes, and 84..104 open, previous
		// close, high, volume and low, followed by 4 skipped bytes. Name is at 108, market at 116,
		// and levels 4 and 5 at 122..154. Shorter bodies send an empty snapshot.
		if (body.length >= 154) {
			r.code = Codec.readUnicodeString(body, 8, 16);
			pos = 24;
			// The first buy pair on the wire fills index 2, so index 0 ends up with the last pair
			// read; volumes are multiplied by 100.
			for (int i = 2; i >= 0; i--) {
				r.buyPrices[i] = Codec.readInt(body, pos)/10;
				pos += 4;
				r.buyVolumes[i] = Codec.readInt(body, pos)*100;
				pos += 4;
			}
			for (int i = 0; i< 3; i++) {
				r.sellPrices[i] = Codec.readInt(body, pos)/10;
				pos += 4;
				r.sellVolumes[i] = Codec.readInt(body, pos)*100;
				pos += 4;
			}

			r.lastPrice = Codec.readInt(body, pos)/10;
			pos += 12;

			r.open = Codec.readInt(body, pos)/10;//今开
			pos += 4;

			r.prevClose = Codec.readInt(body, pos)/10;//昨收
			pos += 4;

			r.high = Codec.readInt(body, pos)/10;//最高
			pos += 4;

			r.volume = Codec.readInt(body, pos);
			pos += 4;

			r.low = Codec.readInt(body, pos)/10;//最低
			pos += 4;
			pos += 4;

			try{
				r.name = new String(body, pos, 8,"ISO8859_1");
			}catch (Exception e) {
				r.name = new String(body, pos, 8);
			}

			pos += 8;
			try{
				r.market = new String(body, pos, 6,"ISO8859_1");
			}catch (Exception e) {
				r.market = new String(body, pos, 6);
			}
			
			pos += 6;
			for (int i = 3; i < 5; i++) {
				r.buyPrices[i] = Codec.readInt(body, pos)/10;
				pos += 4;
				r.buyVolumes[i] = Codec.readInt(body, pos)*100;
				pos += 4;
				r.sellPrices[i] = Codec.readInt(body, pos)/10;
				pos += 4;
				r.sellVolumes[i] = Codec.readInt(body, pos)*100;
				pos += 4;
			}
			// Change in hundredths of a percent: a previous close of 1000 and a last price of 1050
			// give 50 * 10000 / 1000 = 500, i.e. 5.00%. A zero previous close yields 0.
			r.changePercent = r.prevClose == 0 ? 0 : ((r.lastPrice-r.prevClose)*10000)/r.prevClose;
		}
		body = null;
		notify(r,ProtocolConstants.QUOTE_KEY);
	}

	/**
	 * parse the nc list
	 */
	private synchronized void parseNcl(byte[] body) {
		// A 4-byte preamble is followed by 14-byte records: a short code and a 12-byte label.
		// fixSeparators runs on the whole body first; if a label fails to decode, its assignment
		// is skipped but the item is still added.
		int pos = 4;
		int count = (body.length-4)/14;
		Vector ncList = new Vector();
		Codec.fixSeparators(body);
		for(int i=0;i<count;i++){
			QuoteRequest item = new QuoteRequest();
			item.code = Codec.readShort(body, pos);pos+=2;
			try{
				item.label= Codec.readUnicodeString(body, pos,12);
			}catch(Exception ee) {

			}
			pos+=12;
			ncList.addElement(item);
		}
		notify(ncList,ProtocolConstants.NCL_KEY);
	}
	
	private synchronized void parseNcg(byte[] body) {
		// The leading short id is copied into every item's index. Records start at 10 and are 17
		// bytes: a short type, a 12-byte name and 3 bytes passed over by the 15-byte advance.
		short id = Codec.readShort(body, 0);
		int pos = 10;
		int count = (body.length-10)/17;

		Vector ncList = new Vector();
		Codec.fixSeparators(body);
		for(int i=0;i<count;i++){
			NcgItem item = new NcgItem();
			item.index = id;
			item.type = Codec.readShort(body, pos);pos+=2;
			try{
				item.name = Codec.readUnicodeString(body, pos, 12);
			}catch(Exception ee) {
				item.name = new String(body, pos, 12);
			}
			pos+=15;
			ncList.addElement(item);
		}
		notify(ncList,ProtocolConstants.NCG_KEY);
	}
	
	private synchronized void parseNtl(byte[] body){
		// The two leading shorts go to every item's flags and level. Records start at 8 and are 62
		// bytes: an int id, a 50-byte title and 8 trailing bytes passed over by the 58-byte
		// advance.
		short id = Codec.readShort(body, 0);
		short subId = Codec.readShort(body, 2);
		int pos = 8;
		int count = (body.length-8)/62;
		
		Vector ncList = new Vector();
		Codec.fixSeparators(body);
		for(int i=0;i<count;i++){
			TradeOrder item = new TradeOrder();
			item.flags = id;
			item.level = subId;
			item.articleId = Codec.readInt(body, pos);pos+=4;
			try{
				item.title = Codec.readUnicodeString(body, pos,50);
			}catch(Exception ee) {
				item.title = new String(body, pos, 50);
			}
			pos+=58;
			ncList.addElement(item);
		}
		notify(ncList,ProtocolConstants.NTL_KEY);
	}
	
	private synchronized void parseNct(byte[] body){
		String str = null;
		try{
			Codec.fixSeparators(body);
			// Text is everything after the first 4 bytes; a body of 4 bytes or fewer gives a fixed
			// placeholder, and a decode failure sends null.
			if(body.length>4){
				str = Codec.readUnicodeString(body, 4,body.length - 4);
			}else{
				str = "无内容";
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		notify(str,ProtocolConstants.NCT_KEY);
	}
	/**
	 * parse the login
	 */
	private synchronized void parseLogin(byte[] body) {
		int pos = 0;
		Credentials cd = new Credentials();
		byte bLogin = body[pos++];
		System.out.println("*******************************bLogin is:"+String.valueOf(bLogin));
		// Status 3 carries a user name: the field-count byte is followed by 5 bytes per field,
		// then 16 bytes stored through Credentials. Its RecordCache storage lets a later
		// Credentials instance read the name. The connection is then closed and PASS_KEY is sent.
		if(bLogin==3){
			byte fieldCount = body[pos++];
			pos += 5*fieldCount;
			try{
				if (body.length-pos < 16) {
					notify("接收数据错误！",ProtocolConstants.ERROR_KEY);
					return;
				}
				cd.setUser(new String(body, pos, 16));
				cd.setPassword("");
				ServerConnection.getInstance().streamConnection.close();
				notify("",ProtocolConstants.PASS_KEY);
			}catch(Exception ex) {
				return;
			}
		}else if(bLogin==0){
			byte b = body[pos];
			if (body.length-pos < b*5) {
				notify("接收数据错误！",ProtocolConstants.ERROR_KEY);
				return;
			}
			pos++;
			for (int i = 0; i < b; i++) {
				byte type = body[pos++];
				switch (type) {
					case 0:
						pos += 4;
						break;
					case 1:
						pos += 4;
						break;
					case 2:
						pos += 4;
						break;
					case 3:
						pos += 4;
						break;
					case 4:
						pos += 4;
						break;
					case 5:
						pos += 4;
						if(!ServerConnection.getInstance().enabled){
							notify("账户快过期,请续费",ProtocolConstants.FEE_KEY);	
							ServerConnection.getInstance().setLoggedIn(true);
							return;
						}
						break;
				}
			}
			ServerConnection.getInstance().setLoggedIn(true);
			ServerConnection.getInstance().sendPending();
			
		}else{
			notify("",ProtocolConstants.PHONE_KEY);
		}
	}

	/**
	 * Overloads Object.notify() by signature only: it reports msg under the key extra with no
	 * extra object and does not wake monitor waiters.
	 */
	public void notify(Object msg,String extra){
		notifyCallback(msg, null, extra);
	}

	public void notifyWithExtra(Object msg,Object msgExtra,String extra){
		notifyCallback(msg, msgExtra, extra);
	}
}
