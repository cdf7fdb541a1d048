/*
 * Declares TrackerItem as a class with no members.
 */
package com.zalratia.teacher.models

class TrackerItem
