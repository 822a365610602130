package com.allaren.wifiexpresapp

import android.webkit.WebViewClient

// Con un WebViewClient asignado, cada enlace de la pasarela BDV se abre dentro del WebView de la app y no en el
// navegador. El pago lo informa la propia página con AndroidApp.pagoExitosoDetectado(user).
class PasarelaWebViewClient : WebViewClient()
