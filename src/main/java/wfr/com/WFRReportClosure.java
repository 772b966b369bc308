/*
 * Empty package-private class that declares no fields or methods.
 */
package wfr.com;

class WFRReportClosure
{

}
