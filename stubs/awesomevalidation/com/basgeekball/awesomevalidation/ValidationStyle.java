/*
 * Stand-in for the AwesomeValidation library (com.basgeekball), which no registry here serves:
 * only the style that the screens pass.
 */
package com.basgeekball.awesomevalidation;

public enum ValidationStyle {
    BASIC
}
