/*
 * Keeps one shared record of whether an internet-capable cellular or WiFi network is up. start
 * obtains the ConnectivityManager and, on Lollipop and later, registers a callback whose
 * onAvailable and onLost maintain the active network set and networkType. isNetworkAvailable
 * answers from that state on newer versions and queries the active network info directly on older
 * ones, so start must run before it. typeChanged allows one cellular/WiFi switch through
 * onAvailable until a loss or stop clears it. stop unregisters the callback and resets all state.
 */
package com.quavilio.app.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Observes the status of the network through a ConnectivityManager network callback
 */
class NetworkStateMonitor {
  static final NetworkStateMonitor INSTANCE = new NetworkStateMonitor();

  private final static int TYPE_NONE = 0;
  private final static int TYPE_CELLULAR = 1;
  private final static int TYPE_WIFI = 2;

  private final static String UNAVAILABLE_NAME = "Unavailable";
  private final static String CELLULAR_NAME = "Cellular";
  private final static String WIFI_NAME = "WiFi";

  /**
   * Volatile because the system callback writes it while other threads read it.
   */
  private volatile int networkType;
  /**
   * Set after one switch between cellular and WiFi; onAvailable then ignores further type switches
   * until onLost or stop clears it.
   */
  private boolean typeChanged;
  private ConnectivityManager connectivityManager;
  private ConnectivityManager.NetworkCallback networkCallback;
  /**
   * Networks reported available and not yet lost. A concurrent set, so reads of its size can run
   * alongside callback updates.
   */
  private Set<Network> activeNetworks;

  public static NetworkStateMonitor getInstance() {
    return INSTANCE;
  }

  private NetworkStateMonitor() {
    networkType = TYPE_NONE;
    typeChanged = false;
    activeNetworks = ConcurrentHashMap.newKeySet();
  }

  /**
   * Created only on Lollipop and later; on older versions networkCallback stays null and start
   * registers nothing.
   */
  private void createNetworkCallback() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      networkCallback = new ConnectivityManager.NetworkCallback() {

        @Override
        public void onAvailable(Network network) {
          Logger.log('D', "AppNetworkStateMonitor: onAvailable()");
          NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
          if (capabilities == null) {
            return;
          }
          if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return;
          }
          // Cellular is tested first, so a network with both transports counts as cellular; any
          // other transport gives TYPE_NONE.
          int tmpType = TYPE_NONE;
          if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            tmpType = TYPE_CELLULAR;
          } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            tmpType = TYPE_WIFI;
          }
          // Example: WiFi comes up first and the type becomes WiFi. Cellular then comes up, the
          // type switches to Cellular and typeChanged is set. A further WiFi network is ignored
          // for the type until a loss.
          if (networkType == TYPE_NONE) {
            Logger.log('D', "AppNetworkStateMonitor: Network connection available. Network type - %s",
                networkTypeName(tmpType));
            networkType = tmpType;
            typeChanged = false;
          } else if (tmpType != TYPE_NONE && networkType != tmpType && !typeChanged) {
            Logger.log('D', "AppNetworkStateMonitor: Network connection type changed from %s to %s",
                networkTypeName(networkType), networkTypeName(tmpType));
            networkType = tmpType;
            typeChanged = true;
          }
          // Added even when its type is TYPE_NONE, so isNetworkAvailable also has to check the
          // type.
          activeNetworks.add(network);
        }

        @Override
        public void onLost(Network network) {
          Logger.log('D', "AppNetworkStateMonitor: onLost()");
          typeChanged = false;
          activeNetworks.remove(network);
          if (activeNetworks.size() > 0) {
            // Set order is arbitrary, so any remaining network may define the new type.
            Network n = activeNetworks.iterator().next();
            // If the chosen network lacks capabilities or internet, the method returns with the
            // previous type kept.
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(n);
            if (capabilities == null) {
              return;
            }
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
              return;
            }
            int oldType = networkType;
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
              networkType = TYPE_CELLULAR;
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
              networkType = TYPE_WIFI;
            }
            if (networkType != TYPE_NONE && oldType != TYPE_NONE &&
                oldType != networkType && !typeChanged) {
              Logger.log('D', "AppNetworkStateMonitor: Network connection type changed from %s to %s",
                  networkTypeName(oldType), networkTypeName(networkType));
              typeChanged = true;
            }
          } else {
            // With no networks left, the type resets to none.
            Logger.log('D', "AppNetworkStateMonitor: Network connection lost! Last known network type - %s",
                networkTypeName(networkType));
            networkType = TYPE_NONE;
            typeChanged = false;
          }
        }
      };
    }
  }

  private String networkTypeName(int type) {
    String name;
    if (TYPE_CELLULAR == type) {
      name = CELLULAR_NAME;
    } else if (TYPE_WIFI == type) {
      name = WIFI_NAME;
    } else {
      name = UNAVAILABLE_NAME;
    }
    return name;
  }

  /**
   * Newer versions need both a tracked network and a cellular or WiFi type. Older versions update
   * the type from the active network info, and a connected network of another kind keeps the
   * previous type.
   */
  boolean isNetworkAvailable() {
    boolean connected = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      if (activeNetworks.size() > 0 &&
          (networkType == TYPE_CELLULAR || networkType == TYPE_WIFI)) {
        connected = true;
      }
    } else {
      //noinspection deprecation
      NetworkInfo activeNetwork = null;
      if (connectivityManager != null) {
        activeNetwork = connectivityManager.getActiveNetworkInfo();
      }
      if (activeNetwork != null && activeNetwork.isConnected()) {
        connected = true;
        //noinspection deprecation
        if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
          networkType = TYPE_CELLULAR;
        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
          networkType = TYPE_WIFI;
        }
      }
    }
    // On either path, a not-connected result resets the cached type to none.
    if (!connected) {
      networkType = TYPE_NONE;
    }
    return connected;
  }

  void start(Context ctx) {
    connectivityManager = (ConnectivityManager) ctx.
        getSystemService(Context.CONNECTIVITY_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      NetworkRequest.Builder builder = new NetworkRequest.Builder();
      // Only networks with internet capability are reported to the callback.
      builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      createNetworkCallback();
      connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
    }
  }

  /**
   * A failure to unregister, such as an unregistered callback, is logged rather than thrown. No
   * loss is reported while stopped, so the tracked networks and type are cleared; start registers
   * again and is told of the networks there are then.
   */
  void stop() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && connectivityManager != null &&
        networkCallback != null) {
      try {
        connectivityManager.unregisterNetworkCallback(networkCallback);
      } catch (Exception e) {
        Logger.log('W',
            "Exception occurred while unregistering the NetworkCallback. Exception - " +
              e.getMessage());
      }
    }
    activeNetworks.clear();
    networkType = TYPE_NONE;
    typeChanged = false;
  }

  /**
   * Reports the cached type without refreshing it; an unknown or none type reads "Unavailable".
   */
  String getCurrentNetworkName() {
    return networkTypeName(networkType);
  }
}
