/*
 * Process-wide singleton that connects the network Transfer to the ExchangeHandlerManager and owns
 * one extension context per class. Construction creates the transfer, subscribes to its message
 * and close events, and creates the manager. Every received message then goes to the manager, and
 * every close event goes to each context. shutdown disconnects, stops the listener pool, releases
 * the contexts and drops the singleton, so the next forDefault builds a fresh client.
 */
package com.velnevik.mpc2.core.impl;

import com.velnevik.mpc2.core.IMessageReceiveListener;
import com.velnevik.mpc2.core.IMpc2Client;
import com.velnevik.mpc2.core.ITransferCloseListener;
import com.velnevik.mpc2.netty.protocol.Mpc2Protocol;
import com.velnevik.mpc2.transfer.Transfer;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * <p>
 * 应用终端通讯框架主入口
 * </p>
 * <ol>
 * <li>创建客户端框架对象</li>
 * <li>编译客户端框架的功能对象</li>
 * <li>绑定或连接服务端</li>
 * <li>公共消息监听</li>
 * <li>发起通讯消息</li>
 * <li>功能模块对通讯消息的响应</li>
 * </ol>
 */
public class Mpc2Client implements IMpc2Client, IMessageReceiveListener,
		ITransferCloseListener {
	private final static Logger logger = Logger.getLogger(Mpc2Client.class);
	/**
	 * Kept from the last connect so reConnect can reuse them.
	 */
	private String host;
	private int port;
	private Transfer transfer;
	private ExchangeHandlerManager handlerMgr;
	/**
	 * One context per class, created on first request. Access goes through synchronized methods,
	 * except in onTransferClosed.
	 */
	private Map<Class<? extends Mpc2ExtContext>, Mpc2ExtContext> mapMpc2ExtContext;
	private static Mpc2Client sInstance;

	/**
	 * <p>
	 * 获取网络数据收发对象
	 * </p>
	 * 
	 * @return {@link Transfer}
	 */
	public Transfer getTransfer() {
		return transfer;
	}

	/**
	 * 获取消息通讯框架管理对象
	 * 
	 * @return {@link com.velnevik.mpc2.core.impl.ExchangeHandlerManager}
	 */
	public ExchangeHandlerManager getExchangeManager() {
		return handlerMgr;
	}

	/**
	 * 获取客户端默认实例对象
	 * 
	 * @return {@link Mpc2Client}
	 */
	public synchronized static Mpc2Client forDefault() {
		// Created lazily. The method is synchronized so concurrent first calls share one instance.
		if (sInstance == null) {
			sInstance = new Mpc2Client();
		}

		return sInstance;
	}

	private Mpc2Client() {
		initialize();
	}

	/*
	 * 客户端对象初始
	 */
	private void initialize() {
		transfer = new Transfer();
		// Registering this object makes the transfer call onMessageReceived and onTransferClosed.
		transfer.addMessageReceiveListener(this);
		transfer.addTransferCloseListener(this);
		handlerMgr = new ExchangeHandlerManager();
		mapMpc2ExtContext = new HashMap<Class<? extends Mpc2ExtContext>, Mpc2ExtContext>();
	}

	@Override
	public void shutdown() {
		// The link closes and the listener pool stops first, then contexts are released, then the
		// instance is dropped.
		disconnect();
		ListenerExecutor.shutdown();
		handleClientOnRelease();
		sInstance = null;
	}

	private synchronized void handleClientOnRelease() {
		for(Mpc2ExtContext context : mapMpc2ExtContext.values()) {
			// Each context gets onRelease before the map is cleared, so a later
			// createMpc2ExtClient builds new instances.
			context.onRelease();
		}
		mapMpc2ExtContext.clear();
	}

	@Override
	public synchronized <T extends Mpc2ExtContext> T createMpc2ExtClient(
			Class<T> clazz) {
		Mpc2ExtContext mpc2ExtContext = mapMpc2ExtContext.get(clazz);
		if (mpc2ExtContext == null) {
			try {
				// Needs an accessible no-argument constructor. If construction fails, null is
				// returned; if onInitialize throws, the new instance is returned but not cached.
				mpc2ExtContext = clazz.newInstance();
				mpc2ExtContext.onInitialize();
				mapMpc2ExtContext.put(clazz, mpc2ExtContext);
			} catch (Exception e) {
				logger.error("", e);
			}
		}
		// The map is keyed by clazz, so a cached value is an instance of T.
		return (T) mpc2ExtContext;
	}

	@Override
	public void onMessageReceived(Mpc2Protocol.Message message) {
		handlerMgr.onMpc2ResponseReceive(message);
	}

	@Override
	public void onTransferClosed(boolean byException, Exception cause) {
		for(Mpc2ExtContext context : mapMpc2ExtContext.values()) {
			context.onTransferClosed(byException, cause);
		}
	}

	@Override
	public void connect(String host, int port) throws Exception {
		this.host = host;
		this.port = port;
		transfer.startup(host, port);
	}

	@Override
	public void disconnect() {
		transfer.shutdown();
	}

	@Override
	public boolean isConnected() {
		return !transfer.isClosed();
	}

	@Override
	public void reConnect() throws Exception {
		disconnect();
		// Before any connect, this reuses a null host and port 0.
		connect(host, port);
	}
}
