package com.duowan.groundhog.mctools.activity.wallet;

/**
 * The wallet state of a screen that sells resources (MyWalletBuyableActivity and
 * MyWalletBuyableFragment), which the resource lists' rows are given.
 */
public interface WalletCallback {

    MyWalletBuyController getPresenter();

    MyWalletBuyController.BuyDoneListener getBuyListener();
}
