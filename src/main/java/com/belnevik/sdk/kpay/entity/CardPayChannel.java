/*
 * Describes a prepaid-card payment channel: its list of face values and which card kind it is,
 * read from the inherited channelType string.
 */
package com.belnevik.sdk.kpay.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 点卡支付通道
 */
public class CardPayChannel extends PayChannel implements Serializable {
    /**
     * 点卡面值
     */
    private ArrayList<Integer> valueList;


    public enum CardType {

        PHONE_CARD, //电话卡
        GAME_CARD   //游戏卡
    }

    public CardType getCardType() {
        // Anything other than exactly "PhoneCard" maps to GAME_CARD, so this can return GAME_CARD
        // while isGameCard is false; channelType must be non-null.
        return isPhoneCard() ? CardType.PHONE_CARD : CardType.GAME_CARD;
    }

    public ArrayList<Integer> getValueList() {
        return valueList;
    }


    /**
     * 是否游戏点卡
     *
     * @return true 是游戏点卡
     * false 不是游戏点卡，可能是话费卡或者其他
     */
    public boolean isGameCard() {
        return channelType.equals("GameCard");
    }

    public boolean isPhoneCard() {
        return channelType.equals("PhoneCard");
    }

    public void setValueList(ArrayList<Integer> valueList) {
        this.valueList = valueList;
    }
}
