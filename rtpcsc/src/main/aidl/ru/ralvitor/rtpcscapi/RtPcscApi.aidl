package ru.ralvitor.rtpcscapi;

// The Control Panel app's service, bound by RtPcscApiBinding.
interface RtPcscApi {
    ParcelFileDescriptor makeConnectedSocket();
}
