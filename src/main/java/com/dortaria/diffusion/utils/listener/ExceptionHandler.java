package com.dortaria.diffusion.utils.listener;

/**
 * Interface for handling exceptions.
 *
 */
public interface ExceptionHandler {

    /**
     * Handle the specified exception.
     *
     * @param e the exception to handle
     */
    void handle(Exception e);
}
