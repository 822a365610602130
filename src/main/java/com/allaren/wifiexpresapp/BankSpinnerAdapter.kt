package com.allaren.wifiexpresapp

import android.content.Context
import android.widget.ArrayAdapter

// Lista de bancos del formulario SyPago; la primera entrada ("Seleccione banco...") no es un banco
class BankSpinnerAdapter(context: Context, banks: Array<String>) :
    ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, banks)
