package com.welsalia.rensaren.presentation.screens.business
