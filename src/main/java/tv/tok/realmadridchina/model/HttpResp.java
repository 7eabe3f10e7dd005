package tv.tok.realmadridchina.model;

/**
 * The user service's answer: {"success": bool, "message": text, "data": payload}, read by Gson.
 */
public class HttpResp<T> {

    private boolean success;
    private String message;
    private T data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
