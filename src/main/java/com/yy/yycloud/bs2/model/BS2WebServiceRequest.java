package com.yy.yycloud.bs2.model;

import com.yy.yycloud.bs2.auth.BS2SessionCredentials;
import com.yy.yycloud.bs2.dns.DnsResolver;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Self-typed generic so that the with* setters return the subclass type for chaining. Each with*
 * method returns this through an unchecked cast to T, so a subclass must name itself as T or the
 * caller's assignment fails.
 */
public class BS2WebServiceRequest<T extends BS2WebServiceRequest> {

    private static final String CONTENTTYPE_HEADER = "Content-Type";

		/** 额外添加的查询参数 */
		private Map<String, String> customQueryParameters;

		/** 额外添加的请求头部 */
		private Map<String, String> customRequestHeaders;

		/** 请求建立连接的超时时间 */
		private Integer connectTimeout;

		/** 请求读消息的超时时间*/
		private Integer readTimeout;

		/** 请求写消息的超时时间*/
		private Integer writeTimeout;

		/** 请求重试的次数*/
		private Integer retryTimes;

		/** 请求重试的间隔*/
		private Integer retryInterval;

		/** 自定义的域名解析实现 */
		private DnsResolver dnsResolver;

		/** 发送请求时的临时密钥 */
		private BS2SessionCredentials requestCredentials;

		/**
		 * Returns the timeout of the connections.
		 *
		 * @return The timeout of the connections.
		 */
		public Integer getConnectTimeout() {
			return connectTimeout;
		}

		/**
		 * 查询参数
		 */
		public Map<String, String> getCustomQueryParameters() {
			// Returns null until a parameter has been put, otherwise a read-only view. Callers
			// must null-check, and writing through the view throws UnsupportedOperationException.
			if (customQueryParameters == null) return null;
			return Collections.unmodifiableMap(customQueryParameters);
		}

		/**
		 * 自定义请求头
		 */
		public Map<String, String> getCustomRequestHeaders() {
			// Same contract as the query parameters: null until the first header is put, otherwise
			// a read-only view.
			if (customRequestHeaders == null) return null;
			return Collections.unmodifiableMap(customRequestHeaders);
		}
		/**
		 * 获取自定义的DnsResolver实现
		 */
		public DnsResolver getDnsResolver() {
			return dnsResolver;
		}

		/**
		 * Returns the timeout of the socket reading.
		 *
		 * @return The timeout of the socket reading.
		 */
		public Integer getReadTimeout() {
			return readTimeout;
		}
		/**
		 * 获取请求时的临时密钥
		 */
		public BS2SessionCredentials getRequestCredentials() {
			return requestCredentials;
		}

		/**
		 * Returns the interval of the retries.
		 *
		 * @return The interval of the retries.
		 */
		public Integer getRetryInterval() {
			return retryInterval;
		}

		/**
		 * Returns the number of retries the request should attempt before throwing back the error
		 *
		 * @return The number of retries the request should attempt before throwing back the error
		 */
		public Integer getRetryTimes() {
			return retryTimes;
		}
		/**
		 * Returns the timeout of the socket writing.
		 *
		 * @return The timeout of the socket writing.
		 */
		public Integer getWriteTimeout() {
			return writeTimeout;
		}

		/**
		 * 添加自定义查询参数
		 * 
		 * @param name  参数名称
		 * @param value 参数值
		 */
		public void putCustomQueryParameter(String name, String value) {
			// The map is created lazily on the first put, which is why the getter can return null.
			if (this.customQueryParameters == null) 
				this.customQueryParameters = new HashMap<String, String>();
			this.customQueryParameters.put(name, value);
		}

		/**
		 * Puts a custom header in the request, if the header is already set, the value will
		 * be overwritten.
		 *
		 * @param header the key of the header to set
		 * @param value  the value of the header to set
		 * @return The old value of the header or null
		 */
		public String putCustomRequestHeader(String header, String value) {

			if (customRequestHeaders == null) {
				customRequestHeaders = new HashMap<String, String>();
			}

			// Keys match case-sensitively, so "content-type" and "Content-Type" are kept as two
			// separate headers.
			return customRequestHeaders.put(header, value);
		}

	/**
	 * Sets the timeout of the connection.
	 *
	 * @param timeout Timeout in ms
	 */
	public void setConnectTimeout(int timeout) {
		// The boxed fields stay null until their setter runs, and null means "not set". The
		// setters take int, so a value can't be cleared back to null once set.
		connectTimeout = timeout;
	}
	public void setContentType(String content) {
		// Content-Type is stored as an ordinary custom header. A later
		// putCustomRequestHeader("Content-Type", ...) replaces it, and the reverse is also true.
		putCustomRequestHeader(CONTENTTYPE_HEADER, content);
	}
	/**
	 * 设置自定义的域名解析实现
	 * @param resolver 域名解析实现
	 */
	public void setDnsResolver(DnsResolver resolver) {
		dnsResolver = resolver;
	}

	/**
	 * Sets the timeout of the socket reading.
	 *
	 * @param timeout Timeout in ms
	 */
	public void setReadTimeout(int timeout) {
		readTimeout = timeout;
	}
	/**
	 * 设置请求时使用的临时密钥
	 * @param credentials 临时密钥
	 */
	public void setRequestCredentials(BS2SessionCredentials credentials) {
		requestCredentials = credentials;
	}

	/**
	 * Sets the interval of the retries.
	 *
	 * @param interval Retries interval in ms
	 */
	public void setRetryInterval(int interval) {
		retryInterval = interval;
	}

	/**
	 * Sets the number of retries the request will attempt before return back the error.
	 *
	 * @param retryTimes The number of retries the request should attempt before return back the error.
	 */
	public void setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
	}
	/**
	 * Sets the timeout of the socket writing.
	 *
	 * @param timeout Timeout in ms
	 */
	public void setWriteTimeout(int timeout) {
		writeTimeout = timeout;
	}
	/**
	 * Sets the timeout of the connection.
	 *
	 * @param timeout Timeout in ms
	 */
	public T withConnectTimeout(int timeout) {
		setConnectTimeout(timeout);
		// Unchecked cast; correct only when this object really is a T.
		return (T) this;
	}
	public T withContentType(String content) {
		setContentType(content);
		return (T) this;
	}
	/**
	 * Sets the query parameter for the request.
	 *
	 * @param name  The name of the query parameter to be set for the request.
	 * @param value The new value of the query parameter to be set for the request.
	 * @return This updated request instance with the query parameter specified by name updated with the value specified.
	 */
	public T withCustomQueryParameter(String name, String value) {
		this.putCustomQueryParameter(name, value);
		return (T) this;
	}

	/**
	 * Sets the header for the request.
	 *
	 * @param name  The name of the header to be set for the request.
	 * @param value The new value of the header to be set for the request.
	 * @return This updated request instance with the header specified by name updated with the value specified.
	 */
	public T withCustomRequestHeader(String name, String value) {
		this.putCustomRequestHeader(name, value);
		return (T) this;
	}
	/**
	 * 设置自定义的域名解析实现
	 * @param resolver 域名解析实现
	 */
	public T withDnsResolver(DnsResolver resolver) {
		setDnsResolver(resolver);
		return (T) this;
	}

	/**
	 * Sets the timeout of the socket reading.
	 *
	 * @param timeout Timeout in ms
	 */
	public T withReadTimeout(int timeout) {
		setReadTimeout(timeout);
		return (T) this;
	}
	/**
	 * 设置请求时使用的临时密钥
	 * @param credentials 临时密钥
	 */
	public T withRequestCredentials(BS2SessionCredentials credentials) {
		setRequestCredentials(credentials);
		return (T) this;
	}

	/**
	 * Sets the interval of the retries.
	 *
	 * @param interval Retries interval in ms
	 */
	public T withRetryInterval(int interval) {
		setRetryInterval(interval);
		return (T) this;
	}

	/**
	 * Sets the number of retries the request will attempt before return back the error.
	 *
	 * @param retryTimes The number of retries the request should attempt before return back the error.
	 */
	public T withRetryTimes(int retryTimes) {
		setRetryTimes(retryTimes);
		return (T) this;
	}
	/**
	 * Sets the timeout of the socket writing.
	 *
	 * @param timeout Timeout in ms
	 */
	public T withWriteTimeout(int timeout) {
		setWriteTimeout(timeout);
		return (T) this;
	}
}
