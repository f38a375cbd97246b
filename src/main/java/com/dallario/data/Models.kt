package com.dallario.data
