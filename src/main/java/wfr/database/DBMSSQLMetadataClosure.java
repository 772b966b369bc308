/*
 * Declares an empty package-private class with no members.
 */
package wfr.database;

class DBMSSQLMetadataClosure {}
