package com.ralvalor.paint.core
