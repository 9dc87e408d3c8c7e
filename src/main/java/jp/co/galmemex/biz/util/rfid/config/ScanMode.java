/*
 * Names two scan modes, OneShot and Continuous, as plain enum constants with no behaviour of their
 * own.
 */
package jp.co.galmemex.biz.util.rfid.config;

public enum ScanMode {
    OneShot,
    Continuous
}
