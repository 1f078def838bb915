// Cloud code for the placesivepooped Parse server.
Parse.Cloud.define('sendPushToUser', async request => {
  const { recipientId, message } = request.params;
  if (!recipientId || !message) {
    throw new Parse.Error(Parse.Error.SCRIPT_FAILED, 'recipientId and message are required');
  }
  const where = new Parse.Query(Parse.Installation);
  where.equalTo('user', Parse.User.createWithoutData(recipientId));
  await Parse.Push.send({ where, data: { alert: message } }, { useMasterKey: true });
  return 'sent';
});
