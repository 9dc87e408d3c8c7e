package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation

/**
 * Marks a member function that the function store serves to the host under its name.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Invocable
