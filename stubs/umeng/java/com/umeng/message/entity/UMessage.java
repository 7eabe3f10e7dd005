// Stand-in for Umeng's push SDK (see PushAgent): a received message; custom is its JSON payload.
package com.umeng.message.entity;

public class UMessage {
    public String custom;
}
