/*
 * Turns every received broadcast into one onPurchasesUpdated call, ignoring the intent's contents;
 * a null listener makes it do nothing.
 */
package com.evletor.rfm.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PurchaseReceiver extends BroadcastReceiver {

  private final PurchaseListener listener;

  public interface PurchaseListener {
    void onPurchasesUpdated();
  }

  public PurchaseReceiver(PurchaseListener listener) {
    this.listener = listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    PurchaseListener listener = this.listener;
    if (listener != null) {
      listener.onPurchasesUpdated();
    }
  }

}
