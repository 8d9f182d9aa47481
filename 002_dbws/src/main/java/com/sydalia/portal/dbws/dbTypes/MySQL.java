/*
 * Declares an empty class; it does not extend BaseDBType.
 */
package com.sydalia.portal.dbws.dbTypes;

public class MySQL {
}
