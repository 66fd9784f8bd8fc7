package com.cyteria.edisonservice;

parcelable EdisonDevice;
