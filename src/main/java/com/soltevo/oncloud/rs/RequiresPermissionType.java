/*
 * The two kinds a RequiresPermission annotation can declare; User is its default.
 */
package com.soltevo.oncloud.rs;

public enum RequiresPermissionType {
	User, WorkingEnvironment
}
