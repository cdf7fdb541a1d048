// Stands in for the scanner vendor's mobile bridge script (res/raw/mobile), which MCObdeRaWebView
// injects into obdera.html by name. It defines window.gcmobilesdk with the calls the Java side
// makes and answers through window.JsInterface. The licence handshake sends no real key: the
// reader's stand-in refuses it anyway.
window.gcmobilesdk = {
    startup: function (challenge, cameras) {
        JsInterface.printLog('gcmobilesdk startup, cameras: ' + cameras.join(', '))
        JsInterface.command(['setChallengeResponse', ''])
    },
    updateDimensions: function (width, height) {
        JsInterface.printLog('dimensions ' + width + 'x' + height)
    },
    currentCameraInfo: function (width, height) {
        JsInterface.printLog('camera ' + width + 'x' + height)
    },
    notifyCameraVisible: function (visible) {
        JsInterface.printLog('camera visible: ' + visible)
    },
    // A scan is the reader's result JSON; it goes back to the app as a scanComplete frame.
    recordGCIPResults: function (scan) {
        JsInterface.playAudio()
        window.location.href = 'js-frame:scanComplete:' + encodeURIComponent(scan)
    },
    setJpegData: function (jpeg) {
        JsInterface.printLog('jpeg ' + jpeg.length)
    },
    setGciData: function (data) {
        JsInterface.printLog('gci ' + data[0] + 'x' + data[1])
    }
}
