/*
 * Empty package-private class with no members or behavior.
 */
package wfr.com;

class AutoDeployClosure {}
