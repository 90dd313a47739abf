package fr.raldario.core.beans;

/**
 * Body of an error answer of the REST service: {"message": "..."}.
 */
public class ErrorResponse {

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String pMessage) {
        message = pMessage;
    }
}
