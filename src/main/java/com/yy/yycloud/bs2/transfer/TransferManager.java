/*
 * Runs object deletes and uploads asynchronously. The public methods check a request and collect
 * its bucket, key, credentials, retry, timeout, header, query and resolver settings. They then
 * build a DeleteCallable or UploadCallable around the shared bs2Client, submit it to the executor,
 * and return a handle that pairs the Future with the callable. resumeUpload rebuilds a
 * PutObjectRequest from a persisted upload and goes through the same doUpload path as upload,
 * passing the stored upload id instead of null. Every constructor ends in the three-argument one,
 * which fixes the client and executor that all tasks share.
 */
package com.yy.yycloud.bs2.transfer;

import com.yy.yycloud.bs2.BS2;
import com.yy.yycloud.bs2.BS2Client;
import com.yy.yycloud.bs2.BS2ClientException;
import com.yy.yycloud.bs2.auth.BS2SessionCredentials;
import com.yy.yycloud.bs2.dns.DnsResolver;
import com.yy.yycloud.bs2.event.ProgressListener;
import com.yy.yycloud.bs2.event.TransferStateChangeListener;
import com.yy.yycloud.bs2.model.DeleteObjectRequest;
import com.yy.yycloud.bs2.model.PutObjectRequest;
import com.yy.yycloud.bs2.model.ResumeUploadRequest;
import com.yy.yycloud.bs2.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * <p>TransferManager提供了对Object异步方式存取的支持</p>
 */
public class TransferManager {

	/**
	 * Used as both the core and the maximum pool size, so the default executor runs at most ten
	 * tasks at once.
	 */
	private static final int DEFAULT_THREAD_POOL_SIZE = 10;

	/**
	 * A single client, built in the main constructor, is shared by every task this manager
	 * submits.
	 */
	private BS2 bs2Client;
	/**
	 * Runs every submitted callable; it is either supplied by the caller or created for this
	 * manager by newDefaultExecutor.
	 */
	private ExecutorService executor;

	private static ExecutorService newDefaultExecutor() {
		// With the unbounded LinkedBlockingQueue the pool never grows past its core size, and
		// extra tasks wait in the queue. Because core threads may time out, idle threads end after
		// 60 seconds, so an unused manager holds no threads.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(DEFAULT_THREAD_POOL_SIZE, DEFAULT_THREAD_POOL_SIZE,
				60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		pool.allowCoreThreadTimeOut(true);
		return pool;
	}

	/**
	 * 使用默认的bs2 client以及默认的执行器创建异步操作管理器
	 */
	public TransferManager() {
		// Each constructor without an executor builds its own default pool, so two managers share
		// threads only when they are given the same executor.
		this(null, null, newDefaultExecutor());
	}

	/**
	 * 使用默认的bs2 client以及默认的执行器创建异步操作管理器，
	 * 并使用指定的临时密钥
	 */
	public TransferManager(BS2SessionCredentials cred) {
		this(cred, null, newDefaultExecutor());
	}

	/**
	 * 使用默认的bs2 client以及默认的执行器创建异步操作管理器，
	 * 并使用指定的临时密钥和域名解析实现
	 */
	public TransferManager(BS2SessionCredentials cred, DnsResolver resolver) {
		this(cred, resolver, newDefaultExecutor());
	}

	/**
	 * 使用默认的bs2 client以及指定的执行器创建异步操作管理器，
	 * 并使用指定的临时密钥和域名解析实现
	 *
	 * @param cred     指定的临时密钥
	 * @param resolver 指定的域名解析实现
	 * @param executor bs2 client使用的执行器
	 */
	public TransferManager(BS2SessionCredentials cred, DnsResolver resolver, ExecutorService executor) {
		// All other constructors delegate here, so the executor is checked on every construction
		// path before the client is created.
		Utility.rejectNull(executor, "executor is not setted");

		// The constructor's credentials and resolver configure the shared client. Per-request
		// credentials and resolver are passed to each task separately.
		this.bs2Client = new BS2Client(cred, resolver);
		this.executor = executor;
	}

	/**
	 * 使用默认的bs2 client以及指定的线程池执行器创建异步操作管理器，并使用指定的临时密钥
	 */
	public TransferManager(BS2SessionCredentials cred, ExecutorService executor) {
		this(cred, null, executor);
	}

	/**
	 * 使用默认的bs2 client以及默认的执行器创建异步操作管理器，
	 * 并使用指定的域名解析实现
	 */
	public TransferManager(DnsResolver resolver) {
		this(null, resolver, newDefaultExecutor());
	}

	/**
	 * 使用默认的bs2 client以及指定的线程池执行器创建异步操作管理器，
	 * 并使用指定的域名解析实现
	 */
	public TransferManager(DnsResolver resolver, ExecutorService executor) {
		this(null, resolver, executor);
	}

	/**
	 * 使用默认的bs2 client以及指定的执行器创建异步操作管理器
	 */
	public TransferManager(ExecutorService executor) {
		this(null, null, executor);
	}

	/**
	 * 异步删除对象
	 *
	 * @param req 删除对象请求
	 * @return 异步删除任务
	 */
	public Delete delete(DeleteObjectRequest req) {
		Utility.rejectNull(req, "request is null");

		String bucket = req.getBucketName();
		String key = req.getKeyName();
		BS2SessionCredentials cred = req.getRequestCredentials();
		TransferStateChangeListener listener = req.getTransferStateChangeListener();

		Utility.rejectNull(bucket, "bucketname is not setted");
		Utility.rejectNull(key, "keyname is not setted");
		// The listener is mandatory for deletes and credentials are not checked. Retry and timeout
		// settings may all stay null and are passed on unchanged.
		Utility.rejectNull(listener, "transferStateChangeListener is not setted");

		Utility.rejectEmptyValue(bucket, "bucketname can't be empty string");
		Utility.rejectEmptyValue(key, "key can't be empty string");

		Integer retryTimes = req.getRetryTimes();
		Integer retryInterval = req.getRetryInterval();
		Integer connTimeout = req.getConnectTimeout();
		Integer readTimeout = req.getReadTimeout();
		Integer writeTimeout = req.getWriteTimeout();
		// The getters return read-only views of the request's maps, or null when nothing was
		// added. Each one goes through Utility.copyMap before it reaches the task.
		Map<String, String> customQueryParams = Utility.copyMap(req.getCustomQueryParameters());
		Map<String, String> customHeader = Utility.copyMap(req.getCustomRequestHeaders());
		DnsResolver resolver = req.getDnsResolver();

		DeleteCallable delete = new DeleteCallable(
				bs2Client,
				bucket, key,
				cred,
				retryTimes, retryInterval,
				connTimeout, readTimeout, writeTimeout,
				customQueryParams,
				customHeader,
				resolver,
				listener);

		// The task is queued immediately, and DeleteImpl keeps both the Future and the callable.
		return new DeleteImpl(executor.submit(delete), delete);
	}

	/**
	 * <p>用户提供内容字节流或本地文件来上传对象</p>
	 * <p>通过PutObjectRequest可以设置上传时的相关参数</p>
	 * <p>通过PutObjectRequest ProgressListener可以监听上传任务的状态改变</p>
	 *
	 * @param req      上传对象请求
	 * @param uploadId 要恢复的上传任务id，新上传时为null
	 * @return 上传任务
	 */
	public Upload doUpload(PutObjectRequest req, String uploadId) {
		// doUpload does not check req for null itself; upload and resumeUpload both check it
		// before calling here.
		String bucket = req.getBucketName();
		String key = req.getKeyName();
		InputStream input = req.getInput();
		Long size = req.getSize();
		File file = req.getFile();
		boolean forceOnce = req.getForceOnceUpload();
		BS2SessionCredentials cred = req.getRequestCredentials();
		ProgressListener listener = req.getProgressListener();

		Utility.rejectNull(bucket, "bucketname is not setted");
		Utility.rejectNull(key, "keyname is not setted");
		Utility.rejectNull(listener, "progressListener is not setted");

		Utility.rejectEmptyValue(bucket, "bucketname can't be empty string");
		// An empty key is accepted only when forceOnce is set, while the bucket name must be
		// non-empty in every case.
		if (!forceOnce) {
			Utility.rejectEmptyValue(key, "keyname can't be empty string");
		}

		// Exactly one source must be given, so supplying neither or both is rejected.
		if ((file == null) && (input == null)) throw new IllegalArgumentException("input stream or file param invalid");
		if ((file != null) && (input != null)) throw new IllegalArgumentException("input stream or file param invalid");

		if (file != null) {
			// For a file, its length replaces any size set on the request; a 1024-byte file yields
			// size 1024. File.length returns 0 for a missing file, so the size check catches such
			// a file before it is opened.
			size = file.length();
			Utility.rejectEmptyValue(size, "size can't be 0");

			try {
				input = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				// The method declares no checked exceptions, so FileNotFoundException is wrapped
				// in BS2ClientException.
				throw new BS2ClientException(e.toString(), e);
			}
			Utility.rejectNull(input, "file input stream is null");
		} else if (input != null) {
			// 强制一次性上传不分块的情况下需要指定文件大小
			if (forceOnce) {
				// A one-shot stream upload needs its size up front, but a chunked stream upload
				// may leave the size unset.
				Utility.rejectNull(size, "size is not setted");
			}

			if (size == null) {
				// An unknown size is passed on as -1. A stream with no size and forceOnce false
				// reaches the task with size -1.
				size = -1L;
			} else {
				Utility.rejectEmptyValue(size, "size can't be 0");
			}
		}

		// The block size is taken as set on the request, possibly null.
		Long blockSize = req.getBlockSize();
		Integer retryTimes = req.getRetryTimes();
		Integer retryInterval = req.getRetryInterval();
		Integer connTimeout = req.getConnectTimeout();
		Integer readTimeout = req.getReadTimeout();
		Integer writeTimeout = req.getWriteTimeout();
		Map<String, String> customQueryParams = Utility.copyMap(req.getCustomQueryParameters());
		Map<String, String> customHeader = Utility.copyMap(req.getCustomRequestHeaders());
		DnsResolver resolver = req.getDnsResolver();


		// uploadId is null for a fresh upload and holds the persisted id when resuming.
		UploadCallable upload = new UploadCallable(
				bs2Client,
				bucket, key,
				uploadId,
				input, file, size, blockSize, forceOnce,
				cred,
				retryTimes, retryInterval,
				connTimeout, readTimeout, writeTimeout,
				customQueryParams,
				customHeader,
				resolver,
				listener);

		// Submission is immediate, and UploadImpl pairs the Future with the callable.
		return new UploadImpl(executor.submit(upload), upload);
	}

	/**
	 * <p>根据之前可持久化的上传任务来异步恢复上传</p>
	 *
	 * @param req 恢复上传请求
	 * @return 上传任务
	 */
	public Upload resumeUpload(ResumeUploadRequest req) {
		Utility.rejectNull(req, "request is null");

		PersistableUpload persistUpload = req.getPersistableUpload();
		Utility.rejectNull(persistUpload, "persist upload is null");

		// Only a file is set on the rebuilt request, so doUpload takes the file branch, reopens
		// the file and uses its current length as the size.
		PutObjectRequest putReq = new PutObjectRequest();
		putReq.withBucketName(persistUpload.getBucketName())
				.withKeyName(persistUpload.getKey())
				.withFile(new File(persistUpload.getFile()))
				.withBlockSize(persistUpload.getPartSize())
				.withRequestCredentials(req.getRequestCredentials())
				.withProgressListener(req.getProgressListener())
				.withDnsResolver(req.getDnsResolver());

		// Each Integer setting is copied only when it is set, because the with methods take int
		// and unboxing a null would throw NullPointerException.
		if (req.getRetryTimes() != null) {
			putReq.withRetryTimes(req.getRetryTimes());
		}
		if (req.getRetryInterval() != null) {
			putReq.withRetryInterval(req.getRetryInterval());
		}
		if (req.getConnectTimeout() != null) {
			putReq.withConnectTimeout(req.getConnectTimeout());
		}
		if (req.getReadTimeout() != null) {
			putReq.withReadTimeout(req.getReadTimeout());
		}
		if (req.getWriteTimeout() != null) {
			putReq.withWriteTimeout(req.getWriteTimeout());
		}

		// Headers and query parameters are copied entry by entry; a null map means none were
		// added.
		if (req.getCustomRequestHeaders() != null) {
			for (Map.Entry<String, String> entry : req.getCustomRequestHeaders().entrySet()) {
				putReq.putCustomRequestHeader(entry.getKey(), entry.getValue());
			}
		}
		if (req.getCustomQueryParameters() != null) {
			for (Map.Entry<String, String> entry: req.getCustomQueryParameters().entrySet()) {
				putReq.putCustomQueryParameter(entry.getKey(), entry.getValue());
			}
		}

		// The persisted upload id is passed to doUpload so the task receives that id rather than
		// null.
		return doUpload(putReq, persistUpload.getUploadId());
	}

	/**
	 * 异步上传对象
	 *
	 * @param req 上传对象请求
	 * @return 上传任务
	 */
	public Upload upload(PutObjectRequest req) {
		Utility.rejectNull(req, "request is null");
		// A null uploadId marks this as a new upload.
		return doUpload(req, null);
	}

}
