/*
 * Callbacks for showing, updating and closing a progress bar with formatted messages.
 */
package wfr.com;

import wfr.exceptions.ExceptionMessage;

public interface CodeGeneratorProgressInterface {
    public void showProgressBar(ExceptionMessage message, Object... params);
    public void setPercent(int percent);
    public void setMessage(ExceptionMessage message, Object... params);
    public void closeProgressBar();
}
