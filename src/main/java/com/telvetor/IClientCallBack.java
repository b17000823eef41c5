/*
 * One abstract method, so a lambda or method reference such as queue::add can serve.
 */
package com.telvetor;

/**
 * Implemented by the library's caller and handed in with BltBase.setCallBack. It hears when the
 * reader's link comes up (true) and when it goes down or cannot be made (false).
 */
public interface IClientCallBack {
	void onBtState(boolean is_connect);
}
