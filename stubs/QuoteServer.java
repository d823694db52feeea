/*
 * Stand-in for obrano's quote server, which can't be had here. It is not the real server: it
 * answers the binary protocol that the client in obrano.net speaks (shared/PROTOCOL.md) on
 * 127.0.0.1:9002, from the instruments in market.txt and the news in news.txt beside it. Each
 * instrument's daily history, trading day of minute points and order book are made by a small
 * deterministic generator from its base price; every reply is computed from them. It also stands in
 * for the SMS gateway (it prints the message it would send) and for billing (a renewal is always
 * answered unpaid). Accounts live in memory.
 *
 * Start from the project's root: java stubs/QuoteServer.java
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class QuoteServer {

	static final int PORT = 9002;
	static final int HEADER_SIZE = 15;
	static final int MAX_PACKET_SIZE = 1024;
	/** Trading days of history each instrument has, today included. */
	static final int HISTORY_DAYS = 600;
	static final DateTimeFormatter YMD = DateTimeFormatter.BASIC_ISO_DATE;

	static final Map<String, Instrument> instruments = new LinkedHashMap<>();
	static final Map<Integer, String> channels = new LinkedHashMap<>();
	static final List<String[]> categories = new ArrayList<>();
	static final List<String[]> articles = new ArrayList<>();

	static final Map<String, Account> byPhone = new HashMap<>();
	static final Map<String, Account> byUser = new HashMap<>();
	static final SecureRandom passwords = new SecureRandom();

	public static void main(String[] args) throws IOException {
		Path dir = Paths.get(args.length > 0 ? args[0] : "stubs");
		LocalDate today = LocalDate.now();
		while (today.getDayOfWeek() == DayOfWeek.SATURDAY || today.getDayOfWeek() == DayOfWeek.SUNDAY) {
			today = today.minusDays(1);
		}
		for (String[] f : records(dir.resolve("market.txt"))) {
			instruments.put(f[0], new Instrument(f[0], f[1], f[2], (int) Math.round(Double.parseDouble(f[3]) * 1000), today));
		}
		for (String[] f : records(dir.resolve("news.txt"))) {
			if (f[0].equals("channel")) {
				channels.put(Integer.valueOf(f[1]), f[2]);
			} else if (f[0].equals("category")) {
				categories.add(f);
			} else if (f[0].equals("article")) {
				articles.add(f);
			}
		}
		ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("quote server stand-in listening on 127.0.0.1:" + PORT);
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	static List<String[]> records(Path file) throws IOException {
		List<String[]> list = new ArrayList<>();
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				list.add(line.split("\\|"));
			}
		}
		return list;
	}

	// ---- connection and framing

	static void serve(Socket socket) {
		Account account = null;
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			byte[] header = new byte[HEADER_SIZE];
			while (true) {
				in.readFully(header);
				byte[] body = new byte[readInt(header, 7)];
				in.readFully(body);
				int command = header[2];
				if (command == 0) {
					Login login = login(body);
					account = login.account;
					send(out, 0, login.reply);
				} else if (account == null) {
					System.out.println("command " + command + " before login: ignored");
				} else {
					byte[] reply = answer(command, body, account);
					if (reply != null) {
						send(out, command, reply);
					}
				}
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	/** Bodies over MAX_PACKET_SIZE - HEADER_SIZE go in several frames, each with its own header. */
	static void send(OutputStream out, int type, byte[] body) throws IOException {
		int chunk = MAX_PACKET_SIZE - HEADER_SIZE;
		int pos = 0;
		do {
			int length = Math.min(chunk, body.length - pos);
			Buf frame = new Buf();
			frame.putShort(HEADER_SIZE + length).put(type).putInt(0).putInt(body.length).putInt(0);
			frame.put(body, pos, length);
			out.write(frame.bytes());
			pos += length;
		} while (pos < body.length);
		out.flush();
	}

	static byte[] answer(int command, byte[] body, Account account) {
		switch (command) {
			case 3:
				return minline(instruments.get(code(body, 0)));
			case 5:
				return kline(instruments.get(code(body, 0)), body[8], readInt(body, 9), readInt(body, 13));
			case 12:
				return indices();
			case 15:
				return newsChannels();
			case 16:
				return newsCategories(readShort(body, 0));
			case 17:
				return headlines(readShort(body, 2), readShort(body, 0), readInt(body, 4));
			case 18:
				return article(readInt(body, 0), readInt(body, 4));
			case 23:
				return ranking(readInt(body, 0), readInt(body, 4), readInt(body, 8));
			case 30:
				return renewal(account);
			case 31:
				return prices(body);
			case 33:
				return quote(instruments.get(code(body, 0)));
			default:
				System.out.println("unknown command " + command + ": ignored");
				return null;
		}
	}

	// ---- accounts, SMS and billing

	static class Account {
		String phone;
		String user;
		String password;
		LocalDate validUntil;
	}

	static class Login {
		Account account;
		byte[] reply;
	}

	/**
	 * A blank user registers the phone it comes with, or asks for one; a known user gets in with
	 * its password, else the password is sent again. Status 0 carries the expiry (field type 5).
	 */
	static synchronized Login login(byte[] body) {
		String user = text(body, 4, 16);
		String secret = text(body, 20, 16);
		Login login = new Login();
		Buf reply = new Buf();
		if (user.isEmpty()) {
			if (!secret.matches("\\d{11}")) {
				login.reply = reply.put(1).bytes();
				return login;
			}
			Account account = byPhone.get(secret);
			if (account == null) {
				account = new Account();
				account.phone = secret;
				account.user = String.format("U%04d%s", byPhone.size() + 1, secret);
				account.validUntil = LocalDate.now().plusDays(7);
				byPhone.put(secret, account);
				byUser.put(account.user, account);
			}
			account.password = String.format("%06d", passwords.nextInt(1000000));
			sms(account);
			login.reply = reply.put(3).put(0).putAscii(account.user, 16).bytes();
			return login;
		}
		Account account = byUser.get(user);
		if (account == null) {
			login.reply = reply.put(1).bytes();
		} else if (account.password.equals(secret)) {
			login.account = account;
			login.reply = reply.put(0).put(1).put(5).putInt(ymd(account.validUntil)).bytes();
		} else {
			sms(account);
			login.reply = reply.put(3).put(0).putAscii(account.user, 16).bytes();
		}
		return login;
	}

	static void sms(Account account) {
		System.out.println("SMS to " + account.phone + ": your obrano password is " + account.password);
	}

	/** Billing stand-in: a renewal never goes through. */
	static byte[] renewal(Account account) {
		System.out.println("renewal for " + account.user + ": unpaid, valid until " + ymd(account.validUntil));
		return new Buf().put(0).putAscii(String.valueOf(ymd(account.validUntil)), 8).bytes();
	}

	// ---- market data

	static byte[] indices() {
		Buf b = new Buf();
		for (Instrument s : instruments.values()) {
			if (s.market.equals("index")) {
				b.putAscii(s.code, 8).putUnicode(s.name, 16);
				b.putInt((int) (s.turnover() / 10000)).putInt((int) (s.volume() / 100));
				b.putInt(s.last()).putInt(s.prevClose()).putInt(s.low()).putInt(s.open()).putInt(s.high());
				b.putInt(s.last() - s.prevClose()).putInt((int) ((long) (s.last() - s.prevClose()) * 100000 / s.prevClose()));
			}
		}
		return b.bytes();
	}

	static byte[] quote(Instrument s) {
		if (s == null) {
			return new byte[0];
		}
		Buf b = new Buf().putInt(0).putInt(0).putUnicode(s.code, 16);
		for (int i = 2; i >= 0; i--) {
			b.putInt(s.askPrice(i)).putInt(s.askLots[i]);
		}
		for (int i = 0; i < 3; i++) {
			b.putInt(s.bidPrice(i)).putInt(s.bidLots[i]);
		}
		b.putInt(s.last()).putInt(0).putInt(0).putInt(s.open()).putInt(s.prevClose()).putInt(s.high());
		b.putInt((int) s.volume()).putInt(s.low()).putInt(0);
		b.putAscii(String.valueOf(ymd(s.today)), 8).putAscii(clock(s.points.get(s.points.size() - 1)[0]) + "00", 6);
		for (int i = 3; i < 5; i++) {
			b.putInt(s.askPrice(i)).putInt(s.askLots[i]).putInt(s.bidPrice(i)).putInt(s.bidLots[i]);
		}
		return b.bytes();
	}

	/** Each point's time is its trading minute counted from 9:30, the noon break left out. */
	static byte[] minline(Instrument s) {
		Buf b = new Buf().putInt(0).putInt(0);
		if (s == null) {
			return b.putUnicode("", 16).putInt(0).bytes();
		}
		b.putUnicode(s.code, 16).putInt(s.prevClose());
		for (int[] p : s.points) {
			int minute = p[0];
			int time = minute <= 690 ? minute - 570 : minute - 660;
			b.putInt(time).putInt(p[1]).putInt(p[2]);
		}
		return b.bytes();
	}

	/** count bars up to and including from (-1: the newest); weekly bars span count trading days. */
	static byte[] kline(Instrument s, int kind, int count, int from) {
		Buf b = new Buf().putInt(0).putInt(0);
		if (s == null) {
			return b.putUnicode("", 16).put(kind).bytes();
		}
		b.putUnicode(s.code, 16).put(kind);
		int end = s.days.size();
		while (from != -1 && end > 0 && s.days.get(end - 1).date > from) {
			end--;
		}
		List<Bar> bars = new ArrayList<>(s.days.subList(Math.max(0, end - Math.max(0, count)), end));
		if (kind == 'W') {
			List<Bar> weeks = new ArrayList<>();
			for (Bar day : bars) {
				Bar week = weeks.isEmpty() ? null : weeks.get(weeks.size() - 1);
				if (week == null || week.week != day.week) {
					week = new Bar(day.date, day.open, day.high, day.low, day.close, day.volume);
					week.week = day.week;
					weeks.add(week);
				} else {
					week.date = day.date;
					week.high = Math.max(week.high, day.high);
					week.low = Math.min(week.low, day.low);
					week.close = day.close;
					week.volume += day.volume;
				}
			}
			bars = weeks;
		}
		for (Bar bar : bars) {
			b.putInt(bar.date).putInt(bar.high).putInt(bar.low).putInt(bar.open).putInt(bar.close).putInt(bar.volume);
		}
		return b.bytes();
	}

	/**
	 * The stocks of one market, by order: 0 rise, 1 fall, 2 amplitude, 3 and 4 highest and lowest
	 * bid/ask ratio (percentages × 100), 5 turnover in 10,000 yuan.
	 */
	static byte[] ranking(int market, int order, int count) {
		List<Instrument> list = new ArrayList<>();
		for (Instrument s : instruments.values()) {
			if (s.market.equals(String.valueOf(market))) {
				list.add(s);
			}
		}
		list.sort(Comparator.comparingLong((Instrument s) -> s.rankValue(order)));
		if (order != 1 && order != 4) {
			java.util.Collections.reverse(list);
		}
		Buf b = new Buf().putInt(market).putInt(order).putInt(0);
		for (Instrument s : list.subList(0, Math.min(Math.max(0, count), list.size()))) {
			b.putAscii(s.code, 8).putUnicode(s.name, 16).putInt(s.last()).putInt((int) (s.volume() / 100)).putInt((int) s.rankValue(order));
		}
		return b.bytes();
	}

	static byte[] prices(byte[] body) {
		Buf list = new Buf();
		int found = 0;
		for (int i = 0, n = readInt(body, 0); i < n && 8 + 8 * i + 8 <= body.length; i++) {
			Instrument s = instruments.get(code(body, 8 + 8 * i));
			if (s != null) {
				list.putAscii(s.code, 8).putInt(s.last());
				found++;
			}
		}
		return new Buf().putInt(found).put(list.bytes(), 0, list.size()).bytes();
	}

	static class Bar {
		int date;
		int open;
		int high;
		int low;
		int close;
		int volume;
		int week;

		Bar(int date, int open, int high, int low, int close, int volume) {
			this.date = date;
			this.open = open;
			this.high = high;
			this.low = low;
			this.close = close;
			this.volume = volume;
		}
	}

	/** Prices in thousandths of a yuan, volumes in shares. */
	static class Instrument {
		String code;
		String market;
		String name;
		LocalDate today;
		List<Bar> days = new ArrayList<>();
		/** The last trading day, minute by minute: clock minute, price, volume. */
		List<int[]> points = new ArrayList<>();
		int[] askLots = new int[5];
		int[] bidLots = new int[5];
		int tick;

		Instrument(String code, String market, String name, int base, LocalDate today) {
			this.code = code;
			this.market = market;
			this.name = name;
			this.today = today;
			this.tick = Math.max(1, base / 1000);
			Random random = new Random(code.hashCode());
			List<LocalDate> dates = new ArrayList<>();
			for (LocalDate d = today; dates.size() < HISTORY_DAYS; d = d.minusDays(1)) {
				if (d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY) {
					dates.add(0, d);
				}
			}
			int baseVolume = market.equals("index") ? 2000000 : 200000 + random.nextInt(800000);
			int close = base;
			for (int i = 0; i < HISTORY_DAYS - 1; i++) {
				int open = step(close, random, 0.005);
				int next = step(close, random, 0.02);
				int high = (int) (Math.max(open, next) * (1 + random.nextDouble() * 0.01));
				int low = (int) (Math.min(open, next) * (1 - random.nextDouble() * 0.01));
				add(dates.get(i), new Bar(0, open, high, low, next, baseVolume / 2 + random.nextInt(baseVolume)));
				close = next;
			}
			int price = step(close, random, 0.005);
			for (int minute = 571; minute <= 900; minute++) {
				if (minute <= 690 || minute > 780) {
					price = step(price, random, 0.002);
					points.add(new int[] { minute, price, (baseVolume / 240) * (1 + random.nextInt(4)) });
				}
			}
			int open = points.get(0)[1];
			int high = open;
			int low = open;
			int volume = 0;
			for (int[] p : points) {
				high = Math.max(high, p[1]);
				low = Math.min(low, p[1]);
				volume += p[2];
			}
			add(today, new Bar(0, open, high, low, price, volume));
			for (int i = 0; i < 5; i++) {
				askLots[i] = 1 + random.nextInt(500);
				bidLots[i] = 1 + random.nextInt(500);
			}
		}

		void add(LocalDate date, Bar bar) {
			bar.date = ymd(date);
			bar.week = date.get(IsoFields.WEEK_BASED_YEAR) * 100 + date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
			days.add(bar);
		}

		static int step(int price, Random random, double spread) {
			return Math.max(1, (int) Math.round(price * (1 + random.nextGaussian() * spread)));
		}

		Bar day() {
			return days.get(days.size() - 1);
		}

		int last() {
			return day().close;
		}

		int open() {
			return day().open;
		}

		int high() {
			return day().high;
		}

		int low() {
			return day().low;
		}

		long volume() {
			return day().volume;
		}

		int prevClose() {
			return days.get(days.size() - 2).close;
		}

		int askPrice(int level) {
			return last() + tick * (level + 1);
		}

		int bidPrice(int level) {
			return Math.max(0, last() - tick * (level + 1));
		}

		/** In yuan: each minute's price times its volume. */
		long turnover() {
			long sum = 0;
			for (int[] p : points) {
				sum += (long) p[1] * p[2] / 1000;
			}
			return sum;
		}

		long rankValue(int order) {
			switch (order) {
				case 0:
				case 1:
					return (long) (last() - prevClose()) * 10000 / prevClose();
				case 2:
					return (long) (high() - low()) * 10000 / prevClose();
				case 3:
				case 4:
					long bids = 0;
					long asks = 0;
					for (int i = 0; i < 5; i++) {
						bids += bidLots[i];
						asks += askLots[i];
					}
					return (bids - asks) * 10000 / (bids + asks);
				default:
					return turnover() / 10000;
			}
		}
	}

	// ---- news

	static byte[] newsChannels() {
		Buf b = new Buf().putInt(0);
		for (Map.Entry<Integer, String> c : channels.entrySet()) {
			b.putShort(c.getKey()).putUnicode(c.getValue(), 12);
		}
		return b.bytes();
	}

	static byte[] newsCategories(int channel) {
		Buf b = new Buf().putShort(channel).putInt(0).putInt(0);
		for (String[] c : categories) {
			if (Integer.parseInt(c[1]) == channel) {
				b.putShort(Integer.parseInt(c[2])).putUnicode(c[3], 12).put(0).put(0).put(0);
			}
		}
		return b.bytes();
	}

	static byte[] headlines(int channel, int category, int count) {
		Buf b = new Buf().putShort(category).putShort(channel).putInt(0);
		int listed = 0;
		for (String[] a : articles) {
			if (Integer.parseInt(a[1]) == channel && Integer.parseInt(a[2]) == category && listed < count) {
				b.putInt(Integer.parseInt(a[3])).putUnicode(a[4], 50).putInt(0).putInt(0);
				listed++;
			}
		}
		return b.bytes();
	}

	static byte[] article(int id, int maxLength) {
		Buf b = new Buf().putInt(id);
		for (String[] a : articles) {
			if (Integer.parseInt(a[3]) == id) {
				String text = a[5].length() > maxLength ? a[5].substring(0, maxLength) : a[5];
				b.putUnicode(text, text.length() * 2);
			}
		}
		return b.bytes();
	}

	// ---- wire helpers: big-endian, codes in 8 plain bytes, texts in zero-padded UTF-16BE

	static class Buf extends java.io.ByteArrayOutputStream {
		Buf put(int value) {
			write(value);
			return this;
		}

		Buf put(byte[] data, int offset, int length) {
			write(data, offset, length);
			return this;
		}

		Buf putShort(int value) {
			return put(value >> 8).put(value);
		}

		Buf putInt(int value) {
			return putShort(value >> 16).putShort(value);
		}

		Buf putAscii(String text, int width) {
			return fixed(text.getBytes(StandardCharsets.US_ASCII), width);
		}

		Buf putUnicode(String text, int width) {
			return fixed(text.getBytes(StandardCharsets.UTF_16BE), width);
		}

		Buf fixed(byte[] data, int width) {
			byte[] field = new byte[width];
			System.arraycopy(data, 0, field, 0, Math.min(width, data.length));
			return put(field, 0, width);
		}

		byte[] bytes() {
			return toByteArray();
		}
	}

	static int readShort(byte[] data, int offset) {
		return (short) (((data[offset] & 255) << 8) | (data[offset + 1] & 255));
	}

	static int readInt(byte[] data, int offset) {
		return (readShort(data, offset) << 16) | (readShort(data, offset + 2) & 0xffff);
	}

	/** Request fields are padded on the left with spaces. */
	static String text(byte[] data, int offset, int width) {
		return new String(data, offset, width, StandardCharsets.ISO_8859_1).trim();
	}

	static String code(byte[] data, int offset) {
		return text(data, offset, 8);
	}

	static int ymd(LocalDate date) {
		return Integer.parseInt(date.format(YMD));
	}

	/** hhmm of a clock minute. */
	static String clock(int minute) {
		return String.format("%02d%02d", minute / 60, minute % 60);
	}
}
