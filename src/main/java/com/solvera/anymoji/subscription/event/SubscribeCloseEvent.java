package com.solvera.anymoji.subscription.event;

/**
 * 点击关闭
 */
public class SubscribeCloseEvent {
}
