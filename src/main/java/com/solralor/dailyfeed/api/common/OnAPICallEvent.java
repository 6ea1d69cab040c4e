/*
 * Empty event class with no members, so a receiver can tell it apart only by its type.
 */
package com.solralor.dailyfeed.api.common;

public class OnAPICallEvent {

}
