/*
 * Performs one HTTP or HTTPS exchange over HttpURLConnection and keeps its result in the instance.
 * Req opens the connection and sends the request. Recive or ReadResp then reads the body into an
 * in-memory buffer while enforcing two timeouts, and the Get methods report the status code,
 * length, headers and bytes. The Async methods instead pack this object and their arguments into
 * an AsyncHttpQueue request and return true once it is enqueued. An instance is reusable: Reset
 * clears the result fields and disconnects, and Req drops any earlier connection first.
 */
package com.velronor.kit;

import com.velronor.async.AsyncHttpQueue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class Http {	
	/**
	 * Total time budget in milliseconds, measured from the start of Req; Recive gives up once it
	 * is used.
	 */
	private int			m_absMillisecs;	
	/**
	 * Longest allowed gap between reads, in milliseconds; Req also applies it as the connection's
	 * connect and read timeout.
	 */
	private int			m_relativeMillisecs;	

	/**
	 * When false, Recive returns after each chunk so that the caller can read the body
	 * incrementally.
	 */
	private boolean		m_bNeedFullResponse;

	private HttpURLConnection	m_conn;
	/**
	 * Start time of the current request; the absolute timeout is measured from here.
	 */
	private long				m_ReqMillis;
	/**
	 * Time of the last read; the relative timeout is measured from here.
	 */
	private long				m_RecvMillis;
	/**
	 * Set to -1 by Reset, and set to the HTTP status whenever that status isn't 200.
	 */
	private int					m_nErrNo;							
	private int					m_nRespHttpCode;				
	private int					m_nHttpRespContentSize;		
	private int					m_recvSize;			
	private boolean				m_bRespCompleted;		
	private String				m_respHeader;				
	private ByteArrayOutputStream m_httpRecvStream;		
	private String				m_strServerIP;		

	/**
	 * Defaults are full-response mode, a 60000 ms absolute timeout and a 30000 ms relative
	 * timeout.
	 */
	public Http() {
		m_bNeedFullResponse = true;
		m_nRespHttpCode = 0;
		m_bRespCompleted = false;
		m_absMillisecs = 60*1000;
		m_relativeMillisecs = 30*1000;

		Reset();
	}

	/**
	 * Returns null if TLS setup throws; Req then keeps the connection's default socket factory.
	 */
	private SSLContext getSSLContext() {
		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, new SecureRandom());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sslContext;
	}

	public boolean AsyncDownload(final String _url, final String _method, final String header
			, final String savepath, final byte[] bodyData, final boolean resume) {
		
		// Returns true as soon as the request is queued, so the outcome of the transfer is not
		// known here.
		AsyncHttpQueue.Request req = new AsyncHttpQueue.Request();
		req.type = AsyncHttpQueue.TaskType.HTTP_ASYNC_DOWNLOAD;
		req.args = new Object[7];
		req.args[0] = this;
		req.args[1] = _url;
		req.args[2] = _method;
		req.args[3] = header;
		req.args[4] = savepath;
		req.args[5] = bodyData;
		req.args[6] = resume;
		
		AsyncHttpQueue.getInstance().enqueue(req);
				
		return true;
	}

	public boolean AsyncRequest(final String _url, final String _method, String header, byte[] bodyData){
		AsyncHttpQueue.Request req = new AsyncHttpQueue.Request();
		req.type = AsyncHttpQueue.TaskType.HTTP_ASYNC_REQUEST;
		req.args = new Object[5];
		req.args[0] = this;
		req.args[1] = _url;
		req.args[2] = _method;
		req.args[3] = header;
		req.args[4] = bodyData;
		
		AsyncHttpQueue.getInstance().enqueue(req);

		return true;
	}

	public boolean AsyncUpload(final String _url, final String _method, final String filePath, final String body) {
		AsyncHttpQueue.Request req = new AsyncHttpQueue.Request();
		req.type = AsyncHttpQueue.TaskType.HTTP_ASYNC_UPLOAD;
		req.args = new Object[5];
		req.args[0] = this;
		req.args[1] = _url;
		req.args[2] = _method;
		req.args[3] = filePath;
		req.args[4] = body;
		
		AsyncHttpQueue.getInstance().enqueue(req);
		
		return true;
	}

	public long GetAbsoluteTimeOut() {
		return m_absMillisecs;
	}

	public int GetContentLength() {
		return m_nHttpRespContentSize;
	}

	public int GetLastTcpErrCode() {
		return m_nErrNo;
	}

	public String GetPeerIP() {
		return m_strServerIP;
	}

	public long GetRelativeTimeOut() {
		return m_relativeMillisecs;
	}
	
	public byte[] GetRespBody(){
		if (m_httpRecvStream != null) {
			return m_httpRecvStream.toByteArray();
		}
		return null;
	}

	public String GetRespHeader() {
		if (m_respHeader == null && m_conn != null) {
			parseRespHead();
		}
		return m_respHeader;
	}

	public int GetRespHttpCode() {
		return m_nRespHttpCode;
	}


	/**
	 * Returns 0 when no length is known, for example when getContentLength gave -1. With a length
	 * of 5000 and 3072 bytes received, it returns 1928.
	 */
	public int GetRespRemainSize() {
		return m_nHttpRespContentSize > 0 ? m_nHttpRespContentSize - m_recvSize : 0;
	}

	public boolean IsCompeleted() {
		return m_bRespCompleted;
	}

	public boolean IsReadCompeleted() {
		return m_bRespCompleted;
	}

	/**
	 * Reads only while the response is incomplete; with full-response mode off, each call advances
	 * one chunk until the stream ends.
	 */
	public boolean ReadResp() {
		if (!m_bRespCompleted) {
			if (!Recive()) {
				return false;
			}
		}
		return m_bRespCompleted;
	}

	public boolean Recive() {
		if (m_conn == null) {
			return false;
		}
		m_RecvMillis = System.currentTimeMillis();
		try {
			// HttpURLConnection throws from getInputStream for error statuses; the catch below
			// still records the status code.
			InputStream inWeb = m_conn.getInputStream();
			m_nRespHttpCode = m_conn.getResponseCode();
			// Any status other than 200, including other 2xx codes, stops reading and is recorded
			// in m_nErrNo.
			if (m_nRespHttpCode != 200) {
				m_nErrNo = m_nRespHttpCode;
				return false;
			}
			// The buffer is created on the first call after Reset and kept across later calls, so
			// incremental reads append to it.
			if (m_httpRecvStream == null) {
				m_nHttpRespContentSize = m_conn.getContentLength();
				m_httpRecvStream = new ByteArrayOutputStream();
				m_recvSize = 0;
			}
			byte[] bt = new byte[1024];
			int nread = inWeb.read(bt);
			while(nread > 0) {
				m_httpRecvStream.write(bt, 0, nread);
				m_recvSize += nread;
				if (!m_bNeedFullResponse) {
					// With an unknown length of -1 this never matches, so completion then comes
					// only from the end-of-stream path below.
					if (m_nHttpRespContentSize == m_recvSize) {
						m_bRespCompleted = true;
					}
					return true;
				}
				long millis = System.currentTimeMillis();
				// Checked after each chunk. With a 60000 ms absolute timeout, a transfer started
				// 61 s ago stops even while data still flows, and m_bRespCompleted stays false.
				if (millis - m_ReqMillis >= m_absMillisecs) {
					return false;
				}
				if (millis - m_RecvMillis >= m_relativeMillisecs) {
					return false;
				}
				m_RecvMillis = millis;
				nread = inWeb.read(bt);
			}
			// Reaching the end of the stream, where read returns -1 or 0, marks the response
			// complete.
			m_bRespCompleted = true;
			inWeb.close();
			return true;

		} catch (Exception e) {
			// Asks for the status again, so that a 404 or 500 that made getInputStream throw is
			// still reported by GetRespHttpCode and GetLastTcpErrCode.
			try {
				m_nRespHttpCode = m_conn.getResponseCode();
				if (m_nRespHttpCode != 200) {
					m_nErrNo = m_nRespHttpCode;
				}
			} catch (IOException ignored) {
			}
			return false;
		}
	}

	public void Req(final String _url, final String _method, final String header, final byte[] body)
			throws IOException {
		// Setting this to null makes GetRespHeader parse the new response's headers on its first
		// call.
		m_respHeader = null;
		if (m_conn != null) {
			m_conn.disconnect();
			m_conn = null;
		}
		m_ReqMillis = System.currentTimeMillis();
		URL url = new URL(_url);// 创建URL
		m_conn = (HttpURLConnection) url.openConnection();
		// setRequestMethod rejects unknown methods with a ProtocolException, which Request turns
		// into false.
		m_conn.setRequestMethod(_method.toUpperCase());
		SSLContext sslContext = getSSLContext();
		if (sslContext != null) {
			SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
			if (m_conn instanceof HttpsURLConnection) {
				((HttpsURLConnection) m_conn).setSSLSocketFactory(sslSocketFactory);
			}
		}
		
		m_conn.setReadTimeout(m_relativeMillisecs);
		m_conn.setConnectTimeout(m_relativeMillisecs);
		if (header != null && header.length() > 0) {
			// Header text is a list of "Name: value" lines separated by CRLF; a line without ": "
			// is skipped.
			String[] produces = header.split("\r\n");
			for (String kv : produces) {
				String[] arr = kv.split(": ");
				if (arr.length >= 2) {
					m_conn.setRequestProperty(arr[0], arr[1]);
				}
			}
		}
		// Asks for an uncompressed body, so that the bytes collected match the reported
		// Content-Length.
		m_conn.setRequestProperty("Accept-Encoding", "identity");

		// Getting the output stream already opens the connection and sends the request, so the
		// connect call below then has no further effect.
		if (body != null && body.length > 0) {
			m_conn.setRequestProperty("Content-Length", String.valueOf(body.length));
			m_conn.setDoOutput(true);
			OutputStream output = m_conn.getOutputStream();
			output.write(body);
			output.flush();
			output.close();
		}

		m_conn.connect();
	}

	/**
	 * Boolean wrapper around Req: any exception, such as a malformed URL or a network failure,
	 * gives false without recording an error code.
	 */
	public boolean Request(final String _url, final String _method, final String header, final byte[] body) {
		try {
			Req(_url, _method, header, body);
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	public void Reset() {
		m_nErrNo = -1;
		m_nHttpRespContentSize = 0;
		m_nRespHttpCode = 0;
		m_recvSize = 0;
		m_bRespCompleted = false;
		// Set to empty rather than null, so GetRespHeader returns "" until the next Req.
		m_respHeader = "";
		if (m_httpRecvStream != null) {
			try {
				m_httpRecvStream.close();
			} catch (IOException e) {
				
			}
			m_httpRecvStream = null;
		}
		m_strServerIP = "";
		
		if (m_conn != null) {
			m_conn.disconnect();
			m_conn = null;
		}
	}

	/**
	 * Stored as given; Recive compares it directly with elapsed milliseconds.
	 */
	public void SetAbsoluteTimeOut(int absTimeOutSec) {
		m_absMillisecs = absTimeOutSec;
	}

	public void SetNeedFullResponse(boolean needFullResponse) {
		m_bNeedFullResponse = needFullResponse;
	}


	/**
	 * Stored as given and used in milliseconds, both for the gap check in Recive and, on the next
	 * Req, as the connect and read timeout.
	 */
	public void SetRelativeTimeOut(int relTimeOutSec) {
		m_relativeMillisecs = relTimeOutSec;
	}	

	public native boolean l_requestcomplete(Http opt,int errorcode, String errmsg, byte[] data);

	public native boolean l_uploadcomplete(Http opt,int errorcode, String errmsg, byte[] data);

	public native boolean l_downloadcomplete(Http opt,int errorcode, String errmsg);

	/**
	 * Needs a connection from Req. Builds a flat JSON object from the headers and keeps only the
	 * first value of each. The status line comes under a null key, which escapeJson writes as the
	 * text null.
	 */
	public void parseRespHead() {
		Map<String, List<String> > map = m_conn.getHeaderFields();
		Set<Map.Entry<String, List<String> > > entrySet = map.entrySet();
		boolean first = true;
		StringBuffer sb = new StringBuffer("{");
		for (Map.Entry<String, List<String> >ent : entrySet) {
			String key = ent.getKey();
			List<String> vlst = ent.getValue();
			if (first) {
				first = false;
			} else {
				sb.append(",");
			}
			sb.append("\"" + escapeJson(key) + "\":\"" + escapeJson(vlst.get(0)) + "\"");				
		}
		sb.append("}");
		
		m_respHeader = sb.toString();
	}

	/**
	 * Escapes only backslashes and double quotes; backslashes go first so that the ones added for
	 * quotes aren't doubled again.
	 */
	private static String escapeJson(String s) {
		if (s == null) {
			return "null";
		}
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public HttpURLConnection getUrlConnection() {
		return m_conn;
	}	
	
	
}
