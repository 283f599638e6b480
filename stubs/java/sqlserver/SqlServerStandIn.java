/*
 * STAND-IN for Microsoft SQL Server, which can't run here; not the real server. It listens on
 * 127.0.0.1:1433, speaks just enough TDS 7.1 to the unmodified jTDS driver (login, SQL batches,
 * the RPCs sp_prepare, sp_execute and sp_executesql, error replies), takes any login, and hands
 * every statement to an in-memory H2 database made from src/main/sql/so_distance.sql and the
 * sample data beside this file (stubs/so_distance-sample.sql). Run from the project's root.
 */
package sqlserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_16LE;

public class SqlServerStandIn {

	static final int PORT = 1433;
	static final String H2_URL = "jdbc:h2:mem:so_distance;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;"
			+ "CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
	static final byte[] COLLATION = { 0x09, 0x04, (byte) 0xD0, 0x00, 0x34 };
	static final Pattern UNPREPARE = Pattern.compile("(?is)\\s*EXEC\\s+sp_unprepare\\s+(\\d+)\\s*");

	public static void main(String[] args) throws Exception {
		Thread server = start();
		if (server == null) {
			System.out.println("Something already listens on 127.0.0.1:" + PORT);
			return;
		}
		System.out.println("SQL Server stand-in listening on 127.0.0.1:" + PORT);
		server.join();
	}

	/** Starts the stand-in unless the port is taken; returns its accepting thread, or null. */
	public static synchronized Thread start() throws SQLException, IOException {
		final ServerSocket listener;
		try {
			listener = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
		} catch (BindException e) {
			return null;
		}
		try (Connection h2 = h2(); Statement statement = h2.createStatement()) {
			statement.execute("RUNSCRIPT FROM 'src/main/sql/so_distance.sql'");
			statement.execute("RUNSCRIPT FROM 'stubs/so_distance-sample.sql'");
		}
		Thread accepting = new Thread(() -> {
			while (true) {
				try {
					Thread session = new Thread(new Session(listener.accept()));
					session.setDaemon(true);
					session.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "sql-server-stand-in");
		accepting.setDaemon(true);
		accepting.start();
		return accepting;
	}

	static Connection h2() throws SQLException {
		return new org.h2.Driver().connect(H2_URL, new Properties());
	}

	static String text(ByteBuffer data, int chars) {
		byte[] bytes = new byte[2 * chars];
		data.get(bytes);
		return new String(bytes, UTF_16LE);
	}

	/** One client connection: its own H2 connection and its prepared statement handles. */
	static class Session implements Runnable {
		final Socket socket;
		final Map<Integer, String> prepared = new HashMap<>();
		int handles;
		Connection h2;

		Session(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try (Socket s = socket; Connection c = h2()) {
				h2 = c;
				DataInputStream in = new DataInputStream(s.getInputStream());
				while (true) {
					ByteArrayOutputStream message = new ByteArrayOutputStream();
					byte[] header = new byte[8];
					do {
						in.readFully(header);
						byte[] body = new byte[((header[2] & 0xFF) << 8 | (header[3] & 0xFF)) - 8];
						in.readFully(body);
						message.write(body);
					} while ((header[1] & 1) == 0);
					ByteBuffer data = ByteBuffer.wrap(message.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
					Reply reply = new Reply();
					if (header[0] == 0x10) {
						login(data, reply);
					} else if (header[0] == 0x01) {
						batch(text(data, data.remaining() / 2), reply);
					} else if (header[0] == 0x03) {
						rpc(data, reply);
					} else {
						// A session reads its next packet only after replying, so a cancel arrives
						// once the statement has finished and stops nothing, unlike SQL Server,
						// which interrupts the running statement.
						reply.done(0xFD, 0x20, 0); // acknowledges a cancel
					}
					reply.send(s.getOutputStream());
				}
			} catch (IOException | SQLException e) {
				// the client has gone
			}
		}

		void login(ByteBuffer data, Reply reply) {
			data.position(data.getShort(68));
			// Any database name in the login is echoed back, yet every session uses the same H2
			// database; SQL Server refuses a login to a database that does not exist.
			String database = text(data, data.getShort(70));
			reply.b(0xE3).s16(3 + 2 * database.length()).b(1).bVarchar(database).b(0);
			reply.b(0xE3).s16(8).b(7).b(5).bytes(COLLATION).b(0);
			String name = "SQL Server stand-in";
			reply.b(0xAD).s16(10 + 2 * name.length()).b(1).b(0x71).b(0).b(0).b(1).bVarchar(name);
			reply.b(8).b(0).b(0).b(0);
			reply.done(0xFD, 0, 0);
		}

		void batch(String sql, Reply reply) {
			Matcher unprepare = UNPREPARE.matcher(sql);
			if (unprepare.matches()) {
				prepared.remove(Integer.valueOf(unprepare.group(1)));
				reply.done(0xFD, 0, 0);
				return;
			}
			StringBuilder run = new StringBuilder();
			for (String line : sql.split("\r?\n")) {
				// SET lines are dropped, so session options that the driver sends never take
				// effect here, while SQL Server applies them to the session.
				if (!line.trim().toUpperCase().startsWith("SET ")) { // session options
					run.append(line).append('\n');
				}
			}
			execute(run.toString().replace("@@MAX_PRECISION", "38"), Collections.emptyList(), 0xFD, reply);
		}

		void rpc(ByteBuffer data, Reply reply) {
			data.getShort(); // FFFF: a procedure id, not a name, follows
			int procedure = data.getShort();
			data.getShort(); // option flags
			List<Object> params = new ArrayList<>();
			while (data.hasRemaining()) {
				params.add(param(data));
			}
			if (procedure == 11) { // sp_prepare: handle, definitions, statement, options
				prepared.put(++handles, (String) params.get(2));
				reply.b(0xAC).s16(0).b(0).b(1).s16(0).s16(0).b(0x26).b(4).b(4).i32(handles);
			} else if (procedure == 12) { // sp_execute: handle, values
				withMarkers(prepared.get(params.get(0)), params.subList(1, params.size()), reply);
			} else if (procedure == 10) { // sp_executesql: statement, definitions, values
				withMarkers((String) params.get(0), params.subList(2, params.size()), reply);
			} else {
				// Other procedures are refused here, while SQL Server runs its other system
				// procedures.
				reply.error(50000, "Procedure " + procedure + " is not in this stand-in");
				reply.done(0xFF, 0x02, 0);
			}
			reply.b(0x79).i32(0);
			reply.done(0xFE, 0, 0);
		}

		Object param(ByteBuffer data) {
			int nameChars = data.get() & 0xFF;
			data.position(data.position() + 2 * nameChars + 1); // the name and the status byte
			int type = data.get() & 0xFF;
			if (type == 0x26) { // INTN
				data.get();
				return data.get() == 0 ? null : (Object) data.getInt();
			}
			if (type == 0xE7) { // NVARCHAR
				data.position(data.position() + 2 + COLLATION.length);
				int length = data.getShort() & 0xFFFF;
				return length == 0xFFFF ? null : text(data, length / 2);
			}
			if (type == 0x63) { // NTEXT
				data.position(data.position() + 4 + COLLATION.length);
				return text(data, data.getInt() / 2);
			}
			throw new IllegalArgumentException("Parameter type " + type + " is not in this stand-in");
		}

		/** Turns each @Pn outside string literals back into ?, bound to the n-th value. */
		void withMarkers(String sql, List<Object> values, Reply reply) {
			StringBuilder h2sql = new StringBuilder();
			List<Object> bound = new ArrayList<>();
			boolean quoted = false;
			for (int i = 0; i < sql.length(); i++) {
				char c = sql.charAt(i);
				int end = i + 2;
				while (!quoted && sql.startsWith("@P", i) && end < sql.length() && Character.isDigit(sql.charAt(end))) {
					end++;
				}
				if (end > i + 2) {
					bound.add(values.get(Integer.parseInt(sql.substring(i + 2, end))));
					h2sql.append('?');
					i = end - 1;
				} else {
					quoted ^= c == '\'';
					h2sql.append(c);
				}
			}
			execute(h2sql.toString(), bound, 0xFF, reply);
		}

		void execute(String sql, List<Object> values, int doneToken, Reply reply) {
			try (PreparedStatement statement = h2.prepareStatement(sql)) {
				for (int i = 0; i < values.size(); i++) {
					statement.setObject(i + 1, values.get(i));
				}
				if (!statement.execute()) {
					reply.done(doneToken, 0x10, statement.getUpdateCount());
					return;
				}
				ResultSet rs = statement.getResultSet();
				ResultSetMetaData columns = rs.getMetaData();
				reply.b(0x81).s16(columns.getColumnCount());
				for (int c = 1; c <= columns.getColumnCount(); c++) { // every column as a nullable NVARCHAR
					reply.s16(0).s16(1).b(0xE7).s16(8000).bytes(COLLATION).bVarchar(columns.getColumnLabel(c));
				}
				int rows = 0;
				for (; rs.next(); rows++) {
					reply.b(0xD1);
					for (int c = 1; c <= columns.getColumnCount(); c++) {
						String value = rs.getString(c);
						if (value == null) {
							reply.s16(0xFFFF);
						} else {
							reply.s16(2 * value.length()).utf16(value);
						}
					}
				}
				reply.done(doneToken, 0x10, rows);
			} catch (SQLException e) {
				String state = String.valueOf(e.getSQLState());
				// Only a few SQLSTATEs map to their SQL Server error numbers. Other 42xxx failures
				// all become 102 and the rest become 50000, with H2's own message, so numbers and
				// messages can differ from SQL Server's.
				reply.error("42S02".equals(state) ? 208 : "42S22".equals(state) ? 207 : "23505".equals(state) ? 2627
						: "23502".equals(state) ? 515 : state.startsWith("42") ? 102 : 50000, e.getMessage());
				reply.done(doneToken, 0x02, 0);
			}
		}
	}

	/** The tokens of one reply; sent as packets of type 4. */
	static class Reply extends ByteArrayOutputStream {
		int lastDoneStatus = -1;

		Reply b(int value) {
			write(value);
			return this;
		}

		Reply s16(int value) {
			return b(value).b(value >> 8);
		}

		Reply i32(int value) {
			return s16(value).s16(value >> 16);
		}

		Reply bytes(byte[] value) {
			write(value, 0, value.length);
			return this;
		}

		Reply utf16(String value) {
			return bytes(value.getBytes(UTF_16LE));
		}

		Reply bVarchar(String value) {
			return b(value.length()).utf16(value);
		}

		/** A DONE-type token; every one but the reply's last says that more follows. */
		void done(int token, int status, int rows) {
			b(token);
			lastDoneStatus = count;
			s16(status | 0x01).s16(0).i32(rows);
		}

		void error(int number, String message) {
			b(0xAA).s16(12 + 2 * message.length()).i32(number).b(1).b(16);
			s16(message.length()).utf16(message).b(0).b(0).s16(0);
		}

		void send(OutputStream out) throws IOException {
			buf[lastDoneStatus] &= ~0x01;
			for (int at = 0; at < count; at += 4088) {
				int length = Math.min(4088, count - at) + 8;
				boolean last = at + 4088 >= count;
				out.write(new byte[] { 4, (byte) (last ? 1 : 0), (byte) (length >> 8), (byte) length, 0, 0, 1, 0 });
				out.write(buf, at, length - 8);
			}
			out.flush();
		}
	}
}
