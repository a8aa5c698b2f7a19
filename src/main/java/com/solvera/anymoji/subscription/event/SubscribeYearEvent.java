package com.solvera.anymoji.subscription.event;

/**
 * 点击年订阅
 */
public class SubscribeYearEvent {
}
