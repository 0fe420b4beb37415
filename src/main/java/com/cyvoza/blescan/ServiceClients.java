/*
 * Receives client requests through replyMessenger, keeps the Messengers of other registered
 * clients and sends MessageSource updates to them and to the local connector. Registration (what
 * 1) also decides which side owns scanning, comparing access levels and, on a tie, package names.
 * What 2 creates the BluetoothScanner lazily, and stopScanning shuts it down and drops all
 * clients.
 */
package com.cyvoza.blescan;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class ServiceClients implements Handler.Callback {
    private List<Messenger> clients = new ArrayList<>();
    Messenger replyMessenger = null;
    final BeaconsService service;
    public BluetoothScanner scanner = null;

    public ServiceClients(BeaconsService service) {
        this.service = service;
        // The Handler binds to the constructing thread's looper, so client requests are handled
        // there.
        replyMessenger = new Messenger(new Handler(this));
    }

    final void stopScanning() {
        if (scanner != null) {
            if (!scanner.closed) {
                // closed is set before requestStop so the stop path skips its 500 ms sleep and
                // state broadcast; on a second call only the reference is cleared.
                scanner.closed = true;
                scanner.serviceClients.service.unregisterReceiver(scanner.stateReceiver);
                scanner.requestStop(0);
            }
            scanner = null;
        }
        if (clients.size() > 0)
            ByteUtils.warn("There are " + clients.size() + " stale clients");
        clients.clear();
    }

    final void broadcast(MessageSource msgSource) {
        // idx only advances after a successful send. A RemoteException removes that client and
        // retries the same index, which now holds the next client. Each send gets a freshly
        // created Message.
        for (int idx = 0; idx < clients.size();) {
            Messenger messenger = clients.get(idx);
            Message msg = msgSource.createMessage();

            try {
                messenger.send(msg);
                idx++;
            } catch (RemoteException e) {
                clients.remove(idx);
            }
        }
        if (null != service.connector)
            msgSource.applyLocally();
    }

    @Override
    public final boolean handleMessage(Message message) {
        switch (message.what) {
            case 1: {
                /* Client registration */
                if (message.replyTo == null)
                    break;
                Bundle data = message.getData();
                if (data == null)
                    break;
                String packageName = data.getString("package");
                // A missing or empty package name ends handling without any reply.
                if (packageName == null)
                    break;
                else if (packageName.length() == 0)
                    return true;
                ByteUtils.logInfo();
                // Ownership moves when the sender's arg1 is higher than ours, or equal with a
                // package name that sorts first; for example, "com.a" before our "com.b" gives
                // compareTo < 0.
                boolean transferOwnership = message.arg1 > ServiceConnector.ACCESS_LEVEL ||
                        (message.arg1 == ServiceConnector.ACCESS_LEVEL && packageName.compareTo(service.getPackageName()) < 0);
                /* Another client has more favorable access or same access and "smaller" package,
                 * let them manage the Bluetooth scan */
                if (transferOwnership) {
                    ByteUtils.logInfo();
                    service.connector.disconnect();
                    if (service.serviceClients != null) {
                        service.serviceClients.stopScanning();
                        service.serviceClients = null;
                    }
                }
                /* Keep the other client's messenger unless it takes over scanning or is ourselves */
                if (!transferOwnership && !packageName.equals(service.getPackageName())) {
                    if (!clients.contains(message.replyTo)) {
                        ByteUtils.logInfo();
                        clients.add(message.replyTo);    /* add other client's incoming messenger */
                    } else {
                        ByteUtils.logInfo();
                    }
                }

                /* Notify that we registered (and did or did not transfer ownership) */
                try {
                    // Sent whether or not ownership moved, as what 1 with arg1 2.
                    message.replyTo.send(Message.obtain(null, 1, 2, 0));
                } catch (RemoteException e) {
                    ByteUtils.warn(e.getMessage());
                }

                break;
            }
            case 2:
                /* Start scanning */
                if (message.replyTo != null) {
                    // Only one scanner is created, and it runs on service.handler's looper.
                    if (null == scanner)
                        scanner = new BluetoothScanner(this, service.handler);
                }
                break;
        }
        return true;
    }

    interface MessageSource {
        Message createMessage();
        void applyLocally();
    }
}
