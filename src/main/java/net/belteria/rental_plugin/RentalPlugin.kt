/*
 * Bridges a Flutter method channel to a RentalManager on Android. The call name picks one manager
 * operation, the "data" argument is parsed from JSON into a request, and the response goes back to
 * Dart as JSON. The engine attach step must run first to set the channel and application context.
 * "init" must then run before the other operations, since it creates the manager they use. Most
 * branches run as coroutines on a shared main-thread scope, while "init", "setToken" and
 * "getLogFilePaths" answer synchronously, and detaching clears the handler and cancels that scope.
 */
package net.belteria.rental_plugin

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import net.belteria.rentalmanager.RentalManager
import net.belteria.rentalmanager.RentalManagerJVM
import net.belteria.rentalmanager.api.API

class RentalPlugin: FlutterPlugin, MethodCallHandler {

  /**
   * Set in onAttachedToEngine, so it must not be read before the engine attaches.
   */
  private lateinit var channel : MethodChannel
  private lateinit var context: Context
  /**
   * Read by every operation branch; before "init" has run, reading it throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var rentalManager : RentalManager

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The Dart side must open a channel with this same name for its calls to reach onMethodCall.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "rental_plugin")
    channel.setMethodCallHandler(this)
    // The application context is kept rather than an activity one, so it can be handed to the
    // manager built in "init".
    context = flutterPluginBinding.applicationContext
  }

  /**
   * MainScope runs on the main dispatcher with a supervisor job, so one failing call does not
   * cancel the others still running.
   */
  private val scope = MainScope()

  override fun onMethodCall(call: MethodCall, result: Result) {
    // The local scope shadows the field and adds a handler bound to this call's result. An
    // uncaught exception in a launched branch, such as a JSON parse error, is reported to Dart as
    // an error with the exception's class name and message. The synchronous branches are outside
    // this handler, so their exceptions escape onMethodCall.
    val scope = scope + CoroutineExceptionHandler { _, e -> result.error(e.javaClass.name, e.message, null) }
    when (call.method) {
      "init" -> {
        // Each "init" call builds a fresh manager and replaces any earlier one, including any
        // token set on it.
        val configuration = RentalManager.Configuration.fromJson(getData(call))
        rentalManager = RentalManagerJVM.RentalManager(context, configuration)
        result.success(null)
      }
      "activeReservations" -> scope.launch {
        // The asynchronous branches share one pattern: parse the data into a typed request,
        // suspend on the manager, then answer with the response's JSON.
        val request = API.ActiveReservations.Request.fromJson(getData(call))
        val response = rentalManager.activeReservations(request)
        result.success(response.toJson())
      }
      "activeRentals" -> scope.launch {
        val request = API.ActiveRentals.Request.fromJson(getData(call))
        val response = rentalManager.activeRentals(request)
        result.success(response.toJson())
      }
      "historicRentals" -> scope.launch {
        val request = API.HistoricRentals.Request.fromJson(getData(call))
        val response = rentalManager.historicRentals(request)
        result.success(response.toJson())
      }
      "cancelReservation" -> scope.launch {
        val request = API.CancelReservation.Request.fromJson(getData(call))
        val response = rentalManager.cancelReservation(request)
        result.success(response.toJson())
      }
      "detailedReservation" -> scope.launch {
        val request = API.DetailedReservation.Request.fromJson(getData(call))
        val response = rentalManager.detailedReservation(request)
        result.success(response.toJson())
      }
      "detailedRentalOrder" -> scope.launch {
        val request = API.DetailedRentalOrder.Request.fromJson(getData(call))
        val response = rentalManager.detailedRentalOrder(request)
        result.success(response.toJson())
      }
      "createReservation" -> scope.launch {
        val request = API.CreateReservation.Request.fromJson(getData(call))
        val response = rentalManager.createReservation(request)
        result.success(response.toJson())
      }
      "createRentalOrder" -> scope.launch {
        val request = API.CreateRentalOrder.Request.fromJson(getData(call))
        val response = rentalManager.createRentalOrder(request)
        result.success(response.toJson())
      }
      "open" -> scope.launch {
        val request = API.Open.Request.fromJson(getData(call))
        val response = rentalManager.open(request)
        result.success(response.toJson())
      }
      "rent" -> scope.launch {
        val request = API.Rent.Request.fromJson(getData(call))
        val response = rentalManager.rent(request)
        result.success(response.toJson())
      }
      "register" -> scope.launch {
        val request = API.Register.Request.fromJson(getData(call))
        val response = rentalManager.register(request)
        result.success(response.toJson())
      }
      "unregister" -> scope.launch {
        val request = API.Unregister.Request.fromJson(getData(call))
        val response = rentalManager.unregister(request)
        result.success(response.toJson())
      }
      "endRent" -> scope.launch {
        val request = API.EndRent.Request.fromJson(getData(call))
        val response = rentalManager.endRent(request)
        result.success(response.toJson())
      }
      "pauseRental" -> scope.launch {
        val request = API.PauseRent.Request.fromJson(getData(call))
        val response = rentalManager.pauseRental(request)
        result.success(response.toJson())
      }
      "unpauseRental" -> scope.launch {
        val request = API.UnpauseRent.Request.fromJson(getData(call))
        val response = rentalManager.unpauseRental(request)
        result.success(response.toJson())
      }
      "requestInvoice" -> scope.launch {
        val request = API.Invoice.Request.fromJson(getData(call))
        val response = rentalManager.requestInvoice(request)
        result.success(response.toJson())
      }
      "rentalProviders" -> scope.launch {
        // This branch and "userRentalProviders" ignore the data argument, so calls may omit it.
        val response = rentalManager.rentalProviders()
        result.success(response.toJson())
      }
      "userRentalProviders" -> scope.launch {
        val response = rentalManager.userRentalProviders()
        result.success(response.toJson())
      }
      "currentCredit" -> scope.launch {
        val request = API.CurrentCredit.Request.fromJson(getData(call))
        val response = rentalManager.currentCredit(request)
        result.success(response.toJson())
      }
      "setUid" -> scope.launch{
       // Unlike the other requests, the uid is passed through as the raw string without JSON
       // parsing.
       val request = getData(call)
        val response = rentalManager.setUid(request)
        result.success(response.toJson())
      }
      "getUid" -> scope.launch {
        val response = rentalManager.getUid()
        result.success(response.toJson())
      }
      "setToken" -> {
        // Assigned directly and answered at once, so the token is in place before any later call
        // is dispatched.
        rentalManager.token = getData(call)
        result.success(null)
      }
      "uploadPhoto" -> scope.launch {
        val request = API.UploadPhoto.Request.fromJson(getData(call))
        val response = rentalManager.uploadPhoto(request)
        result.success(response.toJson())
      }
      "state" -> scope.launch {
        val request = API.State.Request.fromJson(getData(call))
        val response = rentalManager.state(request)
        result.success(response.toJson())
      }
      "getLogFilePaths" -> {
        // The manager's value is returned as is, without a toJson step.
        result.success(rentalManager.logfiles())
      }
      "version" -> result.success("{\n  \"number\": \"0.1.20\",\n  \"commitHash\": \"6b87494fb2c39c7ade40b66030535a791ee01c1f\",\n  \"shortCommitHash\": \"6b87494\",\n  \"timestamp\": \"2024-06-13T21:45:17+02:00\"\n}")
      else -> result.notImplemented()
    }
  }

  private fun getData(call: MethodCall): String {
    // A missing "data" argument throws NullPointerException here. Inside a launched branch, that
    // exception reaches the error handler.
    return call.argument("data")!!
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Clearing the handler stops new calls from arriving. Cancelling the scope stops calls still
    // in flight, and later launches in it do not run.
    channel.setMethodCallHandler(null)
    scope.cancel()
  }
}
