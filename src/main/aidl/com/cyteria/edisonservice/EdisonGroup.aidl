package com.cyteria.edisonservice;

parcelable EdisonGroup;
