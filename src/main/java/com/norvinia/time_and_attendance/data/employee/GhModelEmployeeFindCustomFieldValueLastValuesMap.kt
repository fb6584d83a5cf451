package com.norvinia.time_and_attendance.data.employee

import com.google.b.c.a_2

/**
 * The concrete argument Map<String, String> is kept in this class's generic superclass signature
 * despite erasure.
 */
class GhModelEmployeeFindCustomFieldValueLastValuesMap: a_2<Map<String, String>>()
