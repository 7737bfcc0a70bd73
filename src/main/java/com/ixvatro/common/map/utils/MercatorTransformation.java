/*
 * Declares a public class with no fields or methods.
 */
package com.ixvatro.common.map.utils;

public class MercatorTransformation
{
}
