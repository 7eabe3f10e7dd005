package com.elrario.sdk.session;

import com.elrario.sdk.FailureType;

public interface FailureListener {

  void onFailure(FailureType failureType);
}
