/*
 * Declares an empty package-private class with no members.
 */
package wfr.sys.HTMLInterface;

class HTMLLookupClosure {}
