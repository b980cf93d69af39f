/*
 * Lends JDBC connections either from its own deque of DriverManager connections or, when built
 * with a DataSource, straight from that source. Each constructor registers the pool as a shutdown
 * hook whose run closes idle connections, and starts a monitor thread. Every trimPoolInterval
 * seconds that thread closes one surplus idle connection, and every 20th pass it sends "select 1"
 * on each idle connection. callMonitor, keyed by the connection's toString, records lend and
 * return times plus a stack trace for the two dump methods. On the DriverManager path initPool
 * must run first, unless setMaxConnection gave a positive limit, because maxConnection starts at 0
 * and createConnection refuses at that limit.
 */
package com.dralenia.api.db;

import com.dralenia.api.db.util.DBUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.DataSource;

public class DBPool extends Thread {
	private String DB_URL = "";
	private String DB_USER = "";
	private String DB_PASSWORD = "";
	/**
	 * Loaded with Class.forName before every new connection; setDriver replaces it.
	 */
	private String DB_DRIVER = "com.mysql.jdbc.Driver";

	int initPoolSize = 20;
	int maxConnection = 0;
	int minConnection = 0;
	/**
	 * Seconds, passed to DriverManager.setLoginTimeout.
	 */
	int connectionTimeout = 30;// 30 seconds

	/**
	 * Count of connections this pool created and has not seen closed, changed under lock and
	 * compared with maxConnection.
	 */
	int currentPoolSize = 0;

	int threadCount = 0;
	/**
	 * Highest value reached by currentPoolSize, or by the idle count in closeConnection.
	 */
	int top = 0;
	int peak = 0;

	/**
	 * Seconds between monitor passes; it is read on each loop, so a new value applies from the
	 * next sleep.
	 */
	int trimPoolInterval = 60;
	Date initPoolTime = null;
	/**
	 * synchronized blocks use this object's intrinsic monitor; because it is static, one monitor
	 * serializes counter updates across every DBPool instance.
	 */
	private static ReentrantLock lock = new ReentrantLock();
	DataSource ds = null;
	String name = "";
	String monitorThreadName = null;
	private PoolMonitorThread monitorThread = null;
	private Statement monitorStmt = null;

	boolean running = true;

	/**
	 * Keyed by Connection.toString(), so one entry follows a connection through repeated lending
	 * and returning.
	 */
	ConcurrentHashMap<String, ConnectionMonitor> callMonitor = new ConcurrentHashMap<String, ConnectionMonitor>();
	/**
	 * Idle connections: getConnection polls from the head and closeConnection adds to the tail.
	 */
	private ConcurrentLinkedDeque<Connection> dbPool = new ConcurrentLinkedDeque<Connection>();

	/**
	 * Gets one string per connection ever created; only its size is reported.
	 */
	private List<String> createConnectionList = Collections.synchronizedList(new ArrayList<String>());

	public DBPool(String name, String url, String username, String password) {
		this.name = name;
		DB_URL = url;
		DB_USER = username;
		DB_PASSWORD = password;

		// The pool is itself an unstarted Thread, so run() executes once at JVM exit.
		Runtime.getRuntime().addShutdownHook(this);
		if (monitorThread == null) {
			monitorThread = new PoolMonitorThread();
			monitorThread.start();
		}
		monitorThreadName = monitorThread.getName();
	}

	public DBPool(String name, DataSource ds) {
		this.name = name;
		this.ds = ds;

		Runtime.getRuntime().addShutdownHook(this);
		if (monitorThread == null) {
			monitorThread = new PoolMonitorThread();
			monitorThread.start();
		}
		monitorThreadName = monitorThread.getName();
	}

	/**
	 * Also fills minConnection when it is not yet positive; call setMinConnection afterwards to
	 * set a different minimum.
	 */
	public void setPoolSize(int n) {
		initPoolSize = n;
		if (minConnection <= 0)
			minConnection = n;
	}

	public void setMaxConnection(int n) {
		maxConnection = n;
	}

	public void setMinConnection(int n) {
		minConnection = n;
	}

	public void setTrimPoolInterval(int n) {
		trimPoolInterval = n;
	}

	/**
	 * Example: init 20 with max and min unset gives max 20, min 20 and 20 connections created.
	 * With min equal to the idle count, checkPoolSize then trims nothing. With a DataSource
	 * nothing happens.
	 */
	public void initPool() throws SQLException {
		if (ds == null) {
			DBUtil.warning("-- Create connection pool " + name + "[" + this + "] with init: " + initPoolSize + ", max: " + maxConnection + ", URL: " + DB_URL);
			initPoolTime = new Date();
			if (maxConnection <= 0)
				maxConnection = initPoolSize;
			if (minConnection <= 0)
				minConnection = initPoolSize;
			// Each creation counts toward maxConnection, so an init above the max throws partway
			// and keeps the connections made so far.
			for (int i = 0; i < initPoolSize; i++)
				addPoolConnection();
		}
	}

	public void setDriver(String s) {
		DB_DRIVER = s;
	}

	private void addPoolConnection() throws SQLException {
		if (currentPoolSize >= maxConnection || dbPool.size() >= maxConnection)
			throw new SQLException("Connection pool maximum size exceeded");
		dbPool.add(createConnection());
	}

	public Connection getConnection() throws SQLException {
		if (ds != null) return ds.getConnection();
		Connection currentConnection = null;
		boolean isNew = false;
		long startTime = System.currentTimeMillis();

		// Holding the lock makes the empty check, the limit check and the creation of a connection
		// one step with respect to other borrowers.
		synchronized (lock) {
			if (dbPool.size() == 0) {
				if (currentPoolSize >= maxConnection || dbPool.size() >= maxConnection) {
					DBUtil.info("[" + Thread.currentThread().getId() + "] Connection pool maximum size exceeded, currentPoolSize: " + currentPoolSize + ", maxConnection: " + maxConnection
							+ ", inPool: " + dbPool.size() + ", isNew: " + isNew + ", " + currentConnection);
					throw new SQLException("Connection pool maximum size exceeded");
				}
				addPoolConnection();
			}
			currentConnection = dbPool.poll();
		}

		// A closed connection taken from the deque is dropped from the monitor, and the count is
		// lowered before createConnection runs its limit check, so the replacement fits within the
		// max.
		if (currentConnection == null || currentConnection.isClosed()) {
			if (currentConnection == null) {
				DBUtil.warning("Connection is null, attemp to create connection");
			} else {
				DBUtil.warning("Connection is closed, attemp to create connection");
				callMonitor.remove(currentConnection.toString());
				synchronized (lock) {
					currentPoolSize--;
				}
			}
			currentConnection = createConnection();
		}

		if (currentConnection != null) {
			// Reset on every loan so a borrower's autocommit setting does not carry over to the
			// next one.
			currentConnection.setAutoCommit(true);
			ConnectionMonitor w = callMonitor.get(currentConnection.toString());
			if (w == null) {
				DBUtil.warning("Indetermined DB connection found: " + currentConnection.toString());
				w = new ConnectionMonitor();
				w.id = currentConnection.toString();
				w.createTime = Calendar.getInstance().getTime();
			}
			// A cleared end time together with a set start time is what dumpThread reports as
			// "Still Running".
			w.startTime = Calendar.getInstance().getTime();
			w.endTime = null;
			w.duration = 0;
			w.elems = Thread.currentThread().getStackTrace();
			callMonitor.put(w.id, w);
		}
		long currentTime = System.currentTimeMillis();
		// The elapsed time includes waiting for the lock and any new connection, and over 5000 ms
		// is logged.
		if ((currentTime - startTime) > 5000) {
			DBUtil.warning("[" + Thread.currentThread().getId() + "] Abnormal long duration when get connection " + (currentTime - startTime));
		}
		return currentConnection;
	}

	/**
	 * The limit is checked again here because initPool and getConnection both reach this method.
	 * Any failure, from the driver load to the connect, is rethrown as SQLException with the
	 * original message, and the count is raised only after a connection exists.
	 */
	private Connection createConnection() throws SQLException {
		if (currentPoolSize >= maxConnection || dbPool.size() >= maxConnection) {
			throw new SQLException("Connection pool maximum size exceeded");
		}

		Connection conn = null;
		try {
			Class.forName(DB_DRIVER);
			DriverManager.setLoginTimeout(connectionTimeout);
			conn = DriverManager.getConnection(DB_URL, DB_USER, DB_PASSWORD);

			createConnectionList.add(conn.toString());

			StringBuffer buf = new StringBuffer();
			buf.append("---- DBPool [" + name + "][" + this + "][" + conn + "] Create DB Connection, " + "maxconn: " + maxConnection + ", init: " + initPoolSize + ", current: " + currentPoolSize
					+ ", inpool: " + dbPool.size() + " Thread: [" + Thread.currentThread().getId() + "|" + Thread.currentThread().getName() + "] ----\n");
			StackTraceElement[] elems = Thread.currentThread().getStackTrace();
			// Logs at most six frames, indexes 4 to 9, of the creating thread.
			for (int a = 4; a < elems.length && a < 10; a++) {
				buf.append(elems[a].toString());
				buf.append("\n");
			}
			buf.append("---- End Create DB Connection ----");
			DBUtil.warning(buf.toString());

			ConnectionMonitor w = new ConnectionMonitor();
			w.id = conn.toString();
			w.createTime = Calendar.getInstance().getTime();
			w.elems = Thread.currentThread().getStackTrace();
			callMonitor.put(w.id, w);

			synchronized (lock) {
				currentPoolSize++;
				if (currentPoolSize > top)
					top = currentPoolSize;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e.getMessage());
		}

		return conn;
	}

	public void closeConnection(Connection c) throws SQLException {
		closeConnection(c, false);
	}

	/**
	 * The timing is recorded first; for example, lent at 10:00:00.000 and returned at 10:00:01.250
	 * gives a duration and lastDuration of 1250 ms. With a DataSource the connection is simply
	 * closed. With force it is closed, unregistered and its count removed. Otherwise it goes back
	 * to the deque.
	 */
	public void closeConnection(Connection c, boolean force) throws SQLException {
		long startTime = System.currentTimeMillis();
		if (c != null) {
			ConnectionMonitor w = callMonitor.get(c.toString());
			if (w != null) {
				w.endTime = Calendar.getInstance().getTime();
				w.lastEndTime = w.endTime;
				w.duration = w.endTime.getTime() - w.startTime.getTime();
				w.lastDuration = w.duration;
				callMonitor.put(c.toString(), w);
			}
		}

		if (ds != null) {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		} else {
			if (force) {
				if (c != null && !c.isClosed()) {
					c.close();
					callMonitor.remove(c.toString());

					DBUtil.info("Actual Close a connection, connection ID: " + c.toString());
					synchronized (lock) {
						if (currentPoolSize > 0)
							currentPoolSize--;
					}
				}
			} else {
				// contains makes a second return of the same connection do nothing.
				if (c != null && !dbPool.contains(c)) {
					dbPool.add(c);
					synchronized (lock) {
						// Example: top 5 and an idle count that grows to 6 set both top and
						// currentPoolSize to 6; below top neither changes.
						if (dbPool.size() > top) {
							top = dbPool.size();
							currentPoolSize = dbPool.size();
						}
					}
				}
			}
		}
		long endTime = System.currentTimeMillis();
		if ((endTime - startTime) > 5000) {
			DBUtil.warning("Abnormal long duration when close connection " + (endTime - startTime));
		}
	}

	/**
	 * Shutdown-hook body: only connections idle in the deque are closed, each failure is printed
	 * and skipped, and clearing running ends the monitor loop after its current sleep.
	 */
	public void run() {
		for (Connection con : dbPool) {
			try {
				if (con != null && !con.isClosed()) {
					con.close();
					con = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		running = false;
		monitorThread = null;
	}

	/**
	 * Trims one connection per call; with min 5 and 8 idle, one is borrowed and force-closed,
	 * leaving 7, and later passes continue until the idle count reaches 5.
	 */
	public void checkPoolSize() throws SQLException {
		if (dbPool.size() <= minConnection)
			return;
		Connection con = getConnection();
		closeConnection(con, true);
	}

	protected void checkPoolHealth() {
		Iterator<Connection> it;
		try {
			// ConcurrentLinkedDeque iterators are weakly consistent, so concurrent borrowing
			// during the walk throws no ConcurrentModificationException.
			it = dbPool.descendingIterator();
			while (it != null && it.hasNext()) {
				Connection con = null;
				try {
					con = it.next();
					keepAliveConnection(con);
				} catch (Exception e) {
					// a broken connection leaves the pool
					it.remove();
					callMonitor.remove(con.toString());
					synchronized (lock) {
						currentPoolSize--;
					}
				}
			}
		} catch (Exception e) {
			DBUtil.error("Error during pooll health check: " + e.getMessage());
		}
	}

	/**
	 * A connection that is already closed passes without a query, so it stays in the deque until
	 * getConnection replaces it. A failing query still closes the statement in finally before the
	 * exception reaches checkPoolHealth.
	 */
	protected void keepAliveConnection(Connection con) throws SQLException {
		if (con != null) {
			if (!con.isClosed()) {
				monitorStmt = con.createStatement();
				try {
					ResultSet rs = monitorStmt.executeQuery("select 1");
					rs.close();
					rs = null;
				} finally {
					monitorStmt.close();
					monitorStmt = null;
				}
			}
		}
	}

	public Date getConnectionCreateTime(Connection conn) {
		if (conn != null) {
			ConnectionMonitor w = callMonitor.get(conn.toString());
			if (w != null) {
				return w.createTime;
			}
		}
		return null;
	}

	// member class to support monitoring of connection pool
	private class ConnectionMonitor {
		/**
		 * createTime is set once. startTime, endTime and duration describe the current loan.
		 * lastEndTime and lastDuration keep the last completed loan, because getConnection clears
		 * endTime and duration.
		 */
		public Date createTime;
		public String id = "";
		public Date startTime;
		public Date endTime;
		public Date lastEndTime;
		public long duration;
		public long lastDuration;
		public StackTraceElement[] elems;
	}

	private class PoolMonitorThread extends Thread {
		Date lastCheckTime = null;
		int checkPool = 0;

		public PoolMonitorThread() {
		}

		/**
		 * With the default 60 seconds, the health check runs after every 20 trim passes, about
		 * every 20 minutes plus work time. An interrupt or any exception other than SQLException
		 * ends the loop and clears monitorThreadName.
		 */
		public void run() {
			try {
				Thread.currentThread().setName("Trim Pool Checking Thread For " + name);
				DBUtil.info("Start monitor Thread, thread name: " + Thread.currentThread().getName() + ", trimPoolInterval: " + trimPoolInterval);
				while (running) {
					Thread.sleep(trimPoolInterval * 1000);
					try {
						checkPoolSize();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					lastCheckTime = new Date();

					checkPool++;
					if (checkPool % 20 == 0)
						checkPoolHealth();
				}
			} catch (Exception e) {
				e.printStackTrace();
				monitorThreadName = null;
			}
		}

		public Date getLastCheckTime() {
			return lastCheckTime;
		}

		public String getStatus() {
			return (isAlive() ? "running" : "dead");
		}
	}

	/**
	 * A negative current count is shown as 0; the threads array gets one object per callMonitor
	 * entry, idle or lent.
	 */
	public String dumpThreadJson() {
		StringBuffer buf = new StringBuffer();
		buf.append("  {\n");
		buf.append("    \"name\":\"" + name + "\",\n");
		buf.append("    \"init\":" + initPoolSize + ",\n");
		buf.append("    \"maxconn\":" + maxConnection + ",\n");
		buf.append("    \"current\":" + (currentPoolSize < 0 ? 0 : currentPoolSize) + ",\n");
		buf.append("    \"inpool\":" + dbPool.size() + ",\n");
		buf.append("    \"top\":" + top + ",\n");
		buf.append("    \"created_connection\":" + createConnectionList.size() + ",\n");
		buf.append("    \"db_url\":\"" + DB_URL + "\",\n");

		buf.append("    \"threads\":[\n");
		Iterator<ConnectionMonitor> it = callMonitor.values().iterator();
		while (it.hasNext()) {
			ConnectionMonitor w = it.next();
			Date endTime = w.endTime;
			buf.append("      {\n");
			buf.append("        \"id\":\"" + w.id + "\",\n");
			buf.append("        \"last_call_time\":" + (w.lastEndTime == null ? 0 : w.lastEndTime.getTime()) + ",\n");
			buf.append("        \"last_duration\":" + w.lastDuration + ",\n");
			buf.append("        \"create_time\":" + (w.createTime == null ? 0 : w.createTime.getTime()) + ",\n");
			buf.append("        \"start_time\":" + (w.startTime == null ? 0 : w.startTime.getTime()) + ",\n");
			buf.append("        \"end_time\":" + (endTime == null ? 0 : endTime.getTime()) + ",\n");
			buf.append("        \"duration\":" + w.duration + "\n");

			// hasNext after next tells whether this object is the last one.
			if (it.hasNext()) {
				// Don't add trailing comma after last JSON object
				buf.append("      },\n");
			} else {
				buf.append("      }\n");
			}
		}
		buf.append("    ]\n"); // close the threads
		buf.append("  }\n");
		return buf.toString();
	}

	/**
	 * Gives a summary line, then up to nine stack frames for each monitor entry, then the toString
	 * of each idle connection, sorted.
	 */
	public String dumpThread() {
		StringBuffer buf = new StringBuffer();
		buf.append("---- DBPool [" + name + "], maxconn: " + maxConnection + ", init: " + initPoolSize + ", current: " + (currentPoolSize < 0 ? 0 : currentPoolSize) + ", inpool: " + dbPool.size()
				+ ", top: " + top + ", initTime: " + initPoolTime + ", created connections: " + createConnectionList.size() + ", DB_URL: " + DB_URL + "\n");
		Iterator<ConnectionMonitor> it = callMonitor.values().iterator();
		int a = 1;
		while (it.hasNext()) {
			ConnectionMonitor w = it.next();
			Date endTime = w.endTime;
			StackTraceElement[] elems = w.elems;
			buf.append("================= Thread " + (a++) + "=================\n");
			buf.append("ID: ");
			buf.append(w.id);
			buf.append(", ");
			buf.append("Last call time: ");
			buf.append(w.lastEndTime == null ? "New Connection" : w.lastEndTime.toString());
			buf.append(", ");
			buf.append("Last Duration: ");
			buf.append(w.lastDuration);
			buf.append(", ");

			buf.append("Create Time: ");
			buf.append(w.createTime == null ? "Null" : w.createTime.toString());
			buf.append(", ");

			buf.append("Start Time: ");
			buf.append(w.startTime == null ? "Never Called" : w.startTime.toString());
			buf.append(", ");

			// If neither time is set it shows "Never Called" with the stored duration. If a start
			// is set but no end, it shows "Still Running" with now minus the start, for example
			// 12000ms for a loan 12 s old. Otherwise it shows the end time and stored duration.
			buf.append("End Time: "
					+ ((endTime == null ? (w.startTime == null ? "Never Called" : "Still Running") : endTime.toString()) + (w.duration == 0 && w.startTime == null ? ", Duration: " + w.duration + "ms": w.startTime != null && endTime == null? ", Duration: "+ (System.currentTimeMillis() - w.startTime.getTime() ) + "ms" : ", Duration: " + w.duration + "ms")));
			buf.append("\n");
			int cnt = 1;
			// Starts at index 1, skipping frame 0, which is Thread.getStackTrace itself, and stops
			// before index 10.
			while (elems != null && elems.length > cnt && cnt < 10) {
				buf.append(elems[cnt].toString() + "\n");
				cnt++;
			}
			buf.append("================================================\n");
		}

		buf.append("############## DB Pool [" + name + "] ################\n");
		int i = 1;
		ArrayList<String> pooledIDList = new ArrayList<String>();
		for (Connection c : dbPool) {
			pooledIDList.add(c.toString());
		}
		// Sorted lexicographically by toString, not by age or use.
		Collections.sort(pooledIDList);
		for (String s : pooledIDList) {
			buf.append(i + ") " + s);
			buf.append("\n");
			i++;
		}
		pooledIDList.clear();
		pooledIDList = null;
		return buf.toString();
	}
}
