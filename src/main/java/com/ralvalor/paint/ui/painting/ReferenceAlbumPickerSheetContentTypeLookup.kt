package com.ralvalor.paint.ui.painting
