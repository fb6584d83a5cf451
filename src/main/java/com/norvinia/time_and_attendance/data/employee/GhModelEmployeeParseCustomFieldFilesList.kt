package com.norvinia.time_and_attendance.data.employee

import com.google.b.c.a_2

/**
 * Subclassing keeps List<CustomFieldFile> in the generic superclass signature, which erasure would
 * otherwise drop.
 */
class GhModelEmployeeParseCustomFieldFilesList: a_2<List<CustomFieldFile>>()
