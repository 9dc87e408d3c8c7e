package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.common

import java.lang.reflect.InvocationTargetException
import java.util.concurrent.ConcurrentHashMap
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable
import kotlin.reflect.KFunction
import kotlin.reflect.KParameter
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.full.valueParameters

/**
 * The functions that the host can call by name: the @Invocable member functions of the objects added.
 */
class FunctionStore {
    private val functions = ConcurrentHashMap<String, Pair<Any, KFunction<*>>>()

    fun add(obj: Any) = add(obj, "")

    /**
     * Registers every @Invocable member function of obj under prefix + its name.
     */
    fun add(obj: Any, prefix: String) {
        obj::class.memberFunctions
            .filter { it.findAnnotation<Invocable>() != null }
            .forEach { functions[prefix + it.name] = Pair(obj, it) }
    }

    /**
     * Calls a function with the arguments converted to its parameter types. Missing trailing
     * arguments take the function's defaults.
     *
     * @return the function's result, Unit for a function without one
     */
    fun invoke(name: String, args: List<Any?>): Any? {
        val (obj, function) = functions[name] ?: throw NoSuchElementException("function '$name' not found")
        val params = function.valueParameters
        require(args.size <= params.size) { "too many arguments for '$name'" }
        val values = mutableMapOf<KParameter, Any?>(function.instanceParameter!! to obj)
        params.forEachIndexed { i, param ->
            if (i < args.size) {
                values[param] = castToParamType(args[i], param.type)
            } else {
                require(param.isOptional) { "missing argument '${param.name}' for '$name'" }
            }
        }
        return try {
            function.callBy(values)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }
}
