package com.solvera.anymoji.subscription.event;

/**
 * 点击月订阅
 */
public class SubscribeMonthEvent {
}
