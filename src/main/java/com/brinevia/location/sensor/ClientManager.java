/*
 * Keeps the Messengers of registered clients in a list guarded by this instance's monitor.
 * register and unregister add and remove msg.replyTo, and handleRequest forwards a registered
 * client's request to LocationEngine. deliver sends each result to every client and drops those
 * whose send fails.
 */
package com.brinevia.location.sensor;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.brinevia.location.BDLocation;
import com.brinevia.location.engine.LocationEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the Messengers of the registered clients (msg.replyTo of what=11) and sends every result to
 * all of them as what=21, the BDLocation under "locStr".
 */
public class ClientManager {

	private static ClientManager instance = null;

	private final List<Messenger> clients = new ArrayList<Messenger>();

	private ClientManager() {
	}

	public static synchronized ClientManager getInstance() {
		if (instance == null) {
			instance = new ClientManager();
		}
		return instance;
	}

	public synchronized void register(Message msg) {
		// contains compares with Messenger.equals, so a client registering twice is kept once.
		if (msg.replyTo != null && !clients.contains(msg.replyTo)) {
			clients.add(msg.replyTo);
		}
	}

	public synchronized void unregister(Message msg) {
		if (msg.replyTo != null) {
			clients.remove(msg.replyTo);
		}
	}

	/**
	 * A request from a client that has not registered is ignored, since its result could not be
	 * sent back.
	 */
	public void handleRequest(Message msg) {
		synchronized (this) {
			// The lock is held only for the membership check, not while the engine runs.
			if (msg.replyTo == null || !clients.contains(msg.replyTo)) {
				return;
			}
		}
		LocationEngine.getInstance().requestLocation();
	}

	public synchronized void deliver(BDLocation location) {
		// Walking backwards keeps the indexes of unvisited clients valid when a dead client is
		// removed at index i.
		for (int i = clients.size() - 1; i >= 0; i--) {
			// A new Message and a BDLocation copy are built for every client rather than shared
			// between sends.
			Message msg = Message.obtain(null, 21);
			Bundle data = new Bundle();
			data.putParcelable("locStr", new BDLocation(location));
			msg.setData(data);
			try {
				// A RemoteException removes that client; the remaining clients still get the
				// result.
				clients.get(i).send(msg);
			} catch (RemoteException e) {
				// 客户端已不存在
				clients.remove(i);
			}
		}
	}

	public synchronized void clear() {
		clients.clear();
	}
}
