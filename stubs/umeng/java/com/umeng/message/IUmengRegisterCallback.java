// Stand-in for Umeng's push SDK (see PushAgent): the outcome of a registration.
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String code, String message);
}
